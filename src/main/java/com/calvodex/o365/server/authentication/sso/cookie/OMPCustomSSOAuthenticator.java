/*
 * Authenticates users who arrive with a cookie SSO ticket; init must run before isValidAccount,
 * because the check reads the ticket and objectGUID that init stores. For domain tickets, init
 * looks the user up in AD by sAMAccountName, replaces the login name with the local part of the
 * UPN and keeps the objectGUID. For other tickets it loads the account data. It then puts an HDT
 * auth object in the session. isValidAccount checks the block status, resolves the domain, loads
 * the account and reconciles it with the objectGUID, then hands the final check to Authenticator;
 * each failure reaches the caller as a LoginException.
 */
package com.calvodex.o365.server.authentication.sso.cookie;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.ADSAuthenticator;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.sso.cookie.CookieSSOAuthenticator;
import com.calvodex.ads.fw.sso.cookie.Ticket;
import com.calvodex.o365.server.admin.ADDomainHandler;
import com.calvodex.o365.server.authentication.AuthConstants;
import com.calvodex.o365.server.authentication.Authenticator;
import com.calvodex.o365.server.authentication.account.UserHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.license.LicenseManager;

import java.util.ArrayList;
import java.util.Properties;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpSession;

/**
 * Authentication checking for OMP cookie based SSO.
 * */
public class OMPCustomSSOAuthenticator extends CookieSSOAuthenticator {

    /**
     * Set only for domain tickets whose AD lookup returns an objectGUID; otherwise it stays null
     * for the lookup in isValidAccount.
     */
    private String uniqueIdForUser = null;

    public void init(Ticket ticketObj) {
        try {
            // Used only for the non-domain account lookup below.
            String domainName = ADSAuthenticator.ADS_AUTHENTICATION;
            if (ticketObj.isDomainAuthentication) {
                ArrayList<String> adAttributes = new ArrayList<>();
                adAttributes.add("userPrincipalName");
                adAttributes.add("objectGUID");
                ArrayList attributeList = ADDomainHandler.getADUserAttribute("sAMAccountName", ticketObj.loginName, ticketObj.domainName, adAttributes);
                if (attributeList != null && attributeList.size() > 0) {
                    ArrayList upn = (ArrayList) ((Properties) attributeList.get(0)).get("userPrincipalName");
                    if (upn != null && !upn.isEmpty()) {
                        ticketObj.loginName = ((String) upn.get(0)).split("@")[0];
                    }
                    ArrayList uniqueId = (ArrayList) ((Properties) attributeList.get(0)).get("objectGUID");
                    if (uniqueId != null && !uniqueId.isEmpty()) {
                        uniqueIdForUser = (String) uniqueId.get(0);
                    }
                }
            } else {
                accountDO = UserHandler.getAccountDO(ticketObj.loginName, ticketObj.serviceName, domainName);
            }
            this.ticketObj = ticketObj;
            HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(ticketObj.userId);
            HttpSession session = request.getSession();
            session.setAttribute("HDT_AUTH_OBJECT", authObject);
        }
        catch(Exception e){
            // Exceptions are printed and not rethrown. Fields set before the failure stay as they
            // are, and those after it are not set.
            e.printStackTrace();
        }
    }

    public boolean isValidAccount() throws LoginException {
        try{
            String loginName = ticketObj.loginName;
            // Non-domain tickets are checked against the O365 authentication domain instead of an
            // AD domain.
            String domainName = ticketObj.isDomainAuthentication? ticketObj.domainName : AuthConstants.O365_AUTHENTICATION;
            if(ADSAuthenticatorUtil.isUserBlocked(loginName,domainName)){
                throw new LoginException("ads.login.common.error.user_blocked");
            }
            if(domainName == null){
                throw new Exception("o365.delegation.hdt_config.invalid_ad_domain");
            }
            // Only UNABLE_TO_GET_DOMAIN_DETAILS becomes a login error. Any other failure is
            // dropped, and domainName keeps the value it had before.
            try{
                domainName = UserHandler.getExactADDomainName(loginName,domainName);
            }catch(Exception e){
                if(e.getMessage().equalsIgnoreCase("UNABLE_TO_GET_DOMAIN_DETAILS")){
                    throw new LoginException("o365.login.unable_to_verify_user_since_server_not_operational");
                }
            }
            accountDO = UserHandler.getAccountDO(loginName,ticketObj.serviceName,domainName);
            Long userId = UserHandler.getUserIdByProperty("objectGUID", uniqueIdForUser);
            if(ticketObj.isDomainAuthentication){
                // The account was found by name but no user holds this objectGUID yet, so the GUID
                // is stored on that user for later lookups by GUID.
                if(!accountDO.isEmpty() && userId == null){
                    Row userRow = accountDO.getFirstRow("AaaUser");
                    UserHandler.addUserProperty((Long)userRow.get("USER_ID"), "objectGUID", uniqueIdForUser);
                } else if (accountDO.isEmpty() && userId != null) {
                    String userName = null;
                    accountDO = UserHandler.getAccountDo(userId);
                    if(accountDO != null && accountDO.getRow("AaaUser")!=null) {
                        userName = (String) accountDO.getRow("AaaUser").get("FIRST_NAME");
                    }
                    if(userName != null) {
                        ticketObj.loginName = userName;
                    }
                }
            }
            // Still empty after both lookups, so the user has no technician account.
            if(accountDO.isEmpty()){
                throw new Exception("o365.login.add_technician_in_delegation_tab_to_view");
            }

            // Domain logins are rejected when AD authentication is disabled, unless the license
            // check in LicenseManager returns true.
            if( ticketObj.isDomainAuthentication && ADDomainHandler.isADAuthenticationDisabled() && !LicenseManager.isLog360License() ){
                throw new Exception("o365.login.ad_authentication_is_disabled");
            }
            Authenticator.isValidAccount(accountDO);
            return true;
        }
        catch(Exception e){
            // Every exception, including the LoginExceptions above, is rewrapped with only its
            // message. Message keys pass through, but the cause is not kept.
            throw new LoginException(e.getMessage());
        }
    }
}
