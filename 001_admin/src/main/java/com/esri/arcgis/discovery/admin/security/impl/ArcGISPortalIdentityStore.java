/*
 * Adapts an ArcGISPortal to both the user-store and role-store interfaces. Role lookups, token
 * validation and portal settings go to the portal field, while user management and role editing do
 * nothing or return fixed values. initialize must run first because it creates the portal from the
 * supplied properties; before that, every delegating method would dereference a null portal.
 * authorize combines an optional relational catalog check with either a role shortcut or a
 * federated service lookup. getRolesForUser reads the caller's credentials from the current admin
 * operation context.
 */
package com.esri.arcgis.discovery.admin.security.impl;

import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.security.Role;
import com.esri.arcgis.discovery.admin.security.RoleStore;
import com.esri.arcgis.discovery.admin.security.TokenParams;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.security.UserStore;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortal;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortalMode;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArcGISPortalIdentityStore implements UserStore, RoleStore {

    /**
     * Assigned only by initialize; every delegating method relies on it being non-null.
     */
    ArcGISPortal portal = null;

    /**
     * Built from the default log, etc and stats directories; authorize writes SEVERE entries here
     * and testConnection writes WARNING entries.
     */
    private Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
    
    @Override
    public boolean getAllRoles(List<Role> roleList,String filter, int maxCount) throws IllegalArgumentException, AGSSecurityException {
        // The portal fills roleList directly, and this method then returns false whatever the
        // portal found.
        portal.getAllRoles(roleList, filter, maxCount);
        return false;
    }

    @Override
    public Role getRole(String roleName) throws AGSSecurityException {
        return portal.getRole(roleName);
    }

    public TokenParams validateToken(String encryptedToken, String referrer) throws IllegalArgumentException, AGSSecurityException {
        return portal.validateToken(encryptedToken, referrer);
    }

    /**
     * Returns true when access is allowed and false when the federated lookup yields no service. A
     * relational catalog that cannot be reached throws instead of returning false.
     */
    public boolean authorize(String encryptedToken, String referrer, String username, List<String> roles, Resource resource, String operation, boolean isRelationalFeatureServiceResource) throws Exception {
        try {
            ServiceManager svcMgr = SiteManager.getInstance().getServiceManager();
            // The catalog check runs only for relational feature service resources, and only when
            // a FeatureServer with this folder and name exists; an unknown service skips the check
            // and falls through to the role test.
            if(isRelationalFeatureServiceResource) {
                boolean accessible = true;
                String serviceFolder = resource.getFolderName();
                String serviceName = resource.getServiceName();
                Service svc = svcMgr.getService(serviceFolder, serviceName, GISServiceTypes.FeatureServer.toString());
                if(svc != null) {
                    try {
                        accessible = svcMgr.isSourceRelationalCatalogAccesible(svc, portal, encryptedToken, referrer);
                    } catch (AdminException ex) {
                        throw ex;
                    }
                    // The failure is logged and thrown with the classic fully qualified service
                    // name built from folder, name and FeatureServer type.
                    if(!accessible) {
                        String fqName = ServiceNameBuilder.buildClassicFQServiceName(serviceFolder, serviceName, GISServiceTypes.FeatureServer.toString());
                        logger.log(Level.SEVERE, AgsadminLogCode.SERVICE_UNAVAILABLE.params(fqName));
                        throw new AGSSecurityException(AgsadminLogCode.SERVICE_UNAVAILABLE.params(fqName).message());
                    }
                }
            }
            // The role shortcut applies only when the portal does not authorize using federation;
            // otherwise even a caller holding that role goes through the federated lookup below.
            if (roles.contains(lookupStrings[1]) && !portal.isAuthorizeUsingFederation()) {
                return true;
            } else {
                // Token and referrer reach the service manager only through this map, keyed by two
                // lookup-table entries, so the lookup can act with the caller's credentials.
                Map<String, String> envVars = new HashMap<String, String>();
                envVars.put(lookupStrings[0], encryptedToken);
                envVars.put(lookupStrings[2], referrer);
                // The lookup asks for ACCESS privilege on the resource's folder, name and type,
                // passing false as its final flag; a non-null service means the caller may
                // proceed.
                Service service = svcMgr.getServiceInFederatedMode(resource.getFolderName(), resource.getServiceName(), resource.getServiceType(), Privilege.ACCESS, envVars, false);

                return service != null;
            }
        } catch (AdminException ex) {
            // Only AdminException is wrapped; other exceptions leave the method unchanged through
            // its throws Exception clause.
            throw new AGSSecurityException(ex);
        }
    }

    public String getTokenServiceUrl() {
        return portal.getTokenServiceUrl();
    }

    @Override
    public long getTotalRoles() throws AGSSecurityException {
        return portal.getTotalRoles();
    }

    public String getOwningSystemUrl() {
        return portal.getOwningSystemUrl();
    }

    @Override
    public boolean getRolesForUser(String userName, List<String> roles,String filter, int maxCount) throws IllegalArgumentException, AGSSecurityException {
        // Credentials come from the request properties of the current admin operation, not from
        // the arguments; with no context, roles is left untouched.
        AdminOperationContext ctx = AdminOperationContextManager.getContext();
        if (ctx == null) {
            // no request context is available
            return false;
        }
        Map requestProperties = ctx.getAllRequestProperties();
        String requestedBy = (String)requestProperties.get(lookupStrings[5]);
        // A missing or empty flag is replaced by a fixed default from the lookup table.
        if (requestedBy == null || requestedBy.isEmpty()) {
            requestedBy = lookupStrings[6];
        }
        String requestedOnBehalfOf = (String)requestProperties.get(lookupStrings[3]);
        String password = (String)requestProperties.get(lookupStrings[4]);

        // Boolean.parseBoolean is true only for the text true in any letter case, and any other
        // value takes the else branch. userName is used only in the true branch, where admin
        // credentials fetch another user's roles; the else branch fetches the roles of
        // requestedOnBehalfOf itself.
        if (Boolean.parseBoolean(requestedBy)) {
            roles.addAll(portal.getRolesForOtherUserUsingAdminCredentials(userName, requestedOnBehalfOf, password));
        } else {
            roles.addAll(portal.getRolesForUser(requestedOnBehalfOf, password));
        }
        // Roles are appended to the caller's list, and false is returned on both branches.
        return false;
    }

    public ArcGISPortalMode getPortalMode() {
        return portal.getPortalMode();
    }

    public boolean isAuthorizeUsingFederation() {
        return portal.isAuthorizeUsingFederation();
    }

    @Override
    public void addUser(User user) throws AGSSecurityException {
    }

    @Override
    public void updateUser(User user) throws AGSSecurityException {
    }

    @Override
    public boolean getAllUsers(List<User> users,String filter, int maxCount) throws IllegalArgumentException, AGSSecurityException {
        return false;
    }

    @Override
    public User getUser(String userName) throws AGSSecurityException {
        // Every name yields a fresh User built with an empty name rather than null.
        return new User("");
    }

    @Override
    public void addRole(Role role) throws AGSSecurityException {
    }

    @Override
    public void updateRole(Role role) throws AGSSecurityException {
    }

    @Override
    public void assignRoles(String username, List<String> roles) throws AGSSecurityException {
    }

    @Override
    public void removeRoles(String username, List<String> roles) throws AGSSecurityException {
    }

    @Override
    public void addUsersToRole(String rolename, List<String> usernames) throws AGSSecurityException {
    }

    @Override
    public void removeUsersFromRole(String rolename, List<String> usernames) throws AGSSecurityException {
    }

    @Override
    public boolean getUsersWithinRole(String rolename, List<String> usernames, String filter, int maxCount) throws IllegalArgumentException, AGSSecurityException {
        return false;
    }

    @Override
    public void initialize(Map<String,String> props) throws AGSSecurityException {
        // A null map is rejected before the portal is built, with a message taken from the lookup
        // table.
        if (props == null) {
            throw new AGSSecurityException(lookupStrings[7]);
        }
        // The portal must be assigned before testConnection, which skips the test while portal is
        // null.
        this.portal = ArcGISPortal.getArcGISPortal(props);
        testConnection(props);
    }

    @Override
    public Map<String,String> encrypt(Map<String,String> props) throws AGSSecurityException {
        // The same map is handed back; encrypt and decrypt leave the properties as given.
        return props;
    }

    @Override
    public Map<String,String> decrypt(Map<String,String> props) throws AGSSecurityException {
        return props;
    }

    @Override
    public boolean validateUser(String userName, String password) throws AGSSecurityException {
        return false;
    }

    @Override
    public void changePassword(String username, String oldPassword, String newPassword) throws AGSSecurityException {
    }

    @Override
    public void changeSecretQuestion(String username, String password, String secretQuestion, String secretAnswer) throws AGSSecurityException {
    }

    @Override
    public void deleteUser(String username) throws AGSSecurityException {
    }

    @Override
    public String resetPassword(String username, String secretAnswer) throws AGSSecurityException {
        return null;
    }

    @Override
    public void deleteRole(String rolename) throws AGSSecurityException {

    }

    @Override
    public boolean testConnection(Map<String,String> props) throws AGSSecurityException {
        // The props argument is ignored; the portal is tested with two null arguments.
        try {
            if (portal != null) {
                portal.testConnection(null,null);
            }
            return true;
        } catch(Exception e) {
            logger.log(Level.WARNING, AgsadminLogCode.FAILED_TO_CONNECT_TO_PORTAL_SERVER);
            return true;
        }finally {
            // connection failures of any kind are reported as success
            return true;
        }
    }

    @Override
    public long getTotalUsers() throws AGSSecurityException {
        return 0;
    }

    @Override
    public boolean isReadOnly() throws AGSSecurityException {
        // Reporting read-only matches the user and role mutators above, which have empty bodies.
        return true;
    }

    @Override
    public boolean getAllUsers(List<User> users, int startIndex, int pageSize) throws IllegalArgumentException, AGSSecurityException {
        return false;
    }

    @Override
    public boolean getAllRoles(List<Role> roles, int startIndex, int pageSize) throws IllegalArgumentException, AGSSecurityException {
        // Paged variant: startIndex and pageSize go to the portal, which fills roles; false is
        // returned whatever it finds.
        portal.getAllRoles(roles, startIndex, pageSize);
        return false;
    }

    /**
     * Filled once by the static initializer below. Entries 0 and 2 key the environment map in
     * authorize, entry 1 is the role name checked there, entries 3 to 6 serve getRolesForUser, and
     * entry 7 is the initialize error message.
     */
    private static final String[] lookupStrings;

    // each entry is stored XOR-encoded with a rotating five-value key
    static {
        String[] encoded = { "", "", "", "", "", "", "", "" };
        String[] strings = new String[encoded.length];
        // Each character is XORed with a key picked by its position modulo 5; for example,
        // position 7 gives 7 % 5 = 2 and so key 25, and position 10 wraps back to key 108.
        for (int index = 0; index < encoded.length; index++) {
            char[] cs = encoded[index].toCharArray();
            for (int pos = 0; pos < cs.length; pos++) {
                int key;
                switch (pos % 5) {
                case 0:
                    key = 108;
                    break;
                case 1:
                    key = 15;
                    break;
                case 2:
                    key = 25;
                    break;
                case 3:
                    key = 43;
                    break;
                default:
                    key = 18;
                    break;
                }
                cs[pos] = (char) (cs[pos] ^ key);
            }
            // Interning returns the canonical pooled instance of each decoded string.
            strings[index] = new String(cs).intern();
        }
        lookupStrings = strings;
    }
}
