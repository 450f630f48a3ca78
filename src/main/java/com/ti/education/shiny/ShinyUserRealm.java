package com.ti.education.shiny;

import java.security.Principal;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.mortbay.component.AbstractLifeCycle;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.security.UserRealm;

public class ShinyUserRealm extends AbstractLifeCycle implements UserRealm {

    /**
     * Returns to see if the current user is in the given role.
     * 
     * @param roleName
     *            The name of the role to check.
     * @return Whether or not the current user is in the given role.
     */
    public static boolean isUserInRole(final String roleName) {
        boolean userIsInRole = false;
        final Principal currentPrincipal = ShinyServiceUtils.getUserPrincipal();

        if (currentPrincipal != null && currentPrincipal instanceof User) {
            userIsInRole = ((User) currentPrincipal).isUserInRole(roleName);
        }

        return userIsInRole;
    }

    private final Map<String, User> authenticatedUsers;
    private final String realmName;
    private final IShinyAuthenticator authenticator;

    /**
     * Instantiates the <code>ShinyUserRealm</code> using a realm name and a
     * given authenticator.
     * 
     * @param realmName
     *            The <code>String</code> name of the realm.
     * @param authenticator
     *            The authenticator for allowing user process.
     */
    public ShinyUserRealm(final String realmName,
            final IShinyAuthenticator authenticator) {
        authenticatedUsers = new Hashtable<String, User>();
        this.realmName = realmName;
        this.authenticator = authenticator;
    }

    /**
     * Authenticates the current user given a username and credentials.
     * 
     * @see org.mortbay.jetty.security.UserRealm#authenticate(java.lang.String,
     *      java.lang.Object, org.mortbay.jetty.Request)
     */
    @Override
    public Principal authenticate(final String username,
            final Object credentials, final Request request) {
        User user = null;

        // Grab the path info
        String pathInfo = request.getPathInfo().substring(1);
        // Skip past the first path segment.
        pathInfo = pathInfo.substring(pathInfo.indexOf('/'));

        // Retrieve the user's client id
        final String password = credentials.toString();
        final byte[] clientID = ShinyServiceUtils.getUserClientID(pathInfo);
        final String host = request.getRemoteHost();

        // Attempt to get the roles of the authenticated user
        final List<String> username2Roles = this.authenticator.authenticate(
                username, password, host, clientID);

        // A significant number in roles indicates that the user has
        // authenticated.
        if (username2Roles != null && username2Roles.size() > 0) {
            // Create the user
            user = new User(username);

            // Iterate though the roles and store them
            for (final String role : username2Roles) {
                user.pushRole(role);
            }

            // Add the user to our hashtable
            this.authenticatedUsers.put(username, user);
        }

        return user;
    }

    /**
     * <code>disassociate</code> is not currently implemented because nothing
     * needs to be done.
     * 
     * @see org.mortbay.jetty.security.UserRealm#disassociate(java.security.Principal)
     */
    @Override
    public void disassociate(final Principal user) {}

    /**
     * Returns the name of the realm.
     * 
     * @see org.mortbay.jetty.security.UserRealm#getName()
     */
    @Override
    public String getName() {
        return this.realmName;
    }

    @Override
    public Principal getPrincipal(final String username) {
        return this.authenticatedUsers.get(username);
    }

    /**
     * Determines if the given user is in the give role.
     * 
     * @see org.mortbay.jetty.security.UserRealm#isUserInRole(java.security.Principal,
     *      java.lang.String)
     */
    @Override
    public boolean isUserInRole(final Principal user, final String role) {
        boolean isUserInRole = false;

        if (user instanceof User) {
            isUserInRole = ((User) user).isUserInRole(role);
        }

        return isUserInRole;
    }

    /**
     * <code>logout</code> removes the user from the authenticator and then
     * removes them from our authenticated user list.
     * 
     * @see org.mortbay.jetty.security.UserRealm#logout(java.security.Principal)
     */
    @Override
    public void logout(final Principal user) {
        this.authenticator.logout(user.getName());
        this.authenticatedUsers.remove(user.getName());
    }

    /**
     * Removes the last role of the given user.
     * 
     * @see org.mortbay.jetty.security.UserRealm#popRole(java.security.Principal)
     */
    @Override
    public Principal popRole(final Principal userPrincipal) {
        if (!(userPrincipal instanceof User)) {
            throw new RuntimeException("Principal must be a User object");
        } else {
            ((User) userPrincipal).popRole();
        }

        return userPrincipal;
    }

    /**
     * Adds a new role for the given user.
     * 
     * @see org.mortbay.jetty.security.UserRealm#pushRole(java.security.Principal,
     *      java.lang.String)
     */
    @Override
    public Principal pushRole(final Principal userPrincipal, final String role) {
        if (!(userPrincipal instanceof User)) {
            throw new RuntimeException("Principal must be a User object");
        } else {
            ((User) userPrincipal).pushRole(role);
        }

        return userPrincipal;
    }

    /**
     * Reuathenticates the user.
     * 
     * @see org.mortbay.jetty.security.UserRealm#reauthenticate(java.security.Principal)
     */
    @Override
    public boolean reauthenticate(final Principal user) {
        return this.authenticator.reauthenticate(user.getName());
    }

    /**
     * <code>User</code> is an extension of the <code>Principal</code>
     * interface. It defines a means to store roles for quick lookup.
     * 
     */
    private class User implements Principal {

        /** Specifies the stack of roles associated with the user. */
        private final Stack<String> roles;
        private final String name;

        /**
         * Instantiates the user.
         * 
         * @param userName
         *            The name of the user.
         */
        public User(final String userName) {
            this.roles = new Stack<String>();

            if (userName == null) {
                throw new RuntimeException("Principal name cannot be null");
            }

            this.name = userName;
        }

        /**
         * Compares another object to determine if the user has been
         * authenticated.
         * 
         * @param another
         *            Another object.
         * @return Whether or not the other object is the given user.
         */
        @Override
        public boolean equals(final Object another) {
            boolean isEqual = false;

            if (another instanceof Principal) {
                isEqual = ((Principal) another).getName().equals(this.getName());
            }

            return isEqual;
        }

        /**
         * Returns a string representation of the user.
         * 
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            return this.name;
        }

        /**
         * Returns the hashcode for this user's name.
         * 
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            return this.name.hashCode();
        }

        /**
         * Returns the user's name.
         * 
         * @see java.security.Principal#getName()
         */
        @Override
        public String getName() {
            return this.name;
        }

        /**
         * Adds the role to the current user.
         * 
         * @param roleName
         *            The name of the role to add.
         */
        public void pushRole(final String roleName) {
            this.roles.push(roleName);
        }

        /**
         * Removes the top of the roles stack.
         */
        public void popRole() {
            this.roles.pop();
        }

        /**
         * Checks to see if a user is in a given role.
         * 
         * @param roleName
         *            The name of the role.
         * @return Whether or not the current user is in that role.
         */
        public boolean isUserInRole(final String roleName) {
            return this.roles.contains(roleName);
        }
    }
}
