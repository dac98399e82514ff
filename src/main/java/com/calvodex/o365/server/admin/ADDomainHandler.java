package com.calvodex.o365.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.common.CommonConstants;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * The Active Directory domains technicians sign in from (O365ADDomains: DNS and NetBIOS name, the
 * domain controller and the account that reads it), read over LDAP.
 */
public class ADDomainHandler {

	static final String DOMAIN_TABLE = "O365ADDomains";

	/**
	 * The domain's row by its DNS or NetBIOS name, ignoring case; null when it is not configured.
	 */
	public static Row getADDomain(String domainName) throws DataAccessException {
		Criteria criteria = new Criteria(Column.getColumn(DOMAIN_TABLE, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false)
				.or(new Criteria(Column.getColumn(DOMAIN_TABLE, "NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false));
		return CommonUtil.getPersistence().get(DOMAIN_TABLE, criteria).getFirstRow(DOMAIN_TABLE);
	}

	/**
	 * A connection to the domain's controller, bound as its account; objectGUID is read as bytes.
	 */
	public static DirContext getDirContext(Row domain) throws NamingException {
		Hashtable<String, String> env = new Hashtable<>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldap://" + domain.get("DC_HOST") + ":" + domain.get("PORT"));
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, String.valueOf(domain.get("USER_NAME")));
		env.put(Context.SECURITY_CREDENTIALS, String.valueOf(domain.get("PASSWORD")));
		env.put("java.naming.ldap.attributes.binary", "objectGUID");
		return new InitialDirContext(env);
	}

	/**
	 * The users of the domain whose searchAttr is value: for each, a Properties of the attrs it has,
	 * each attr → ArrayList&lt;String&gt; of its values, objectGUID as AD writes a GUID. Empty for a
	 * domain that is not configured, or whose controller can't be read (logged).
	 */
	public static ArrayList getADUserAttribute(String searchAttr, String value, String domainName, ArrayList<String> attrs) throws Exception {
		ArrayList<Properties> users = new ArrayList<>();
		Row domain = getADDomain(domainName);
		if (domain == null) {
			return users;
		}
		String base = "dc=" + String.join(",dc=", ((String) domain.get("DOMAIN_NAME")).split("\\."));
		SearchControls controls = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, attrs.toArray(new String[0]), false, false);
		DirContext context = null;
		try {
			context = getDirContext(domain);
			NamingEnumeration<SearchResult> results = context.search(base, "(" + searchAttr + "={0})", new Object[]{value}, controls);
			while (results.hasMore()) {
				Properties user = new Properties();
				NamingEnumeration<? extends Attribute> attributes = results.next().getAttributes().getAll();
				while (attributes.hasMore()) {
					Attribute attribute = attributes.next();
					ArrayList<String> values = new ArrayList<>();
					for (int i = 0; i < attribute.size(); i++) {
						Object attrValue = attribute.get(i);
						values.add(attrValue instanceof byte[] ? getGUIDText((byte[]) attrValue) : String.valueOf(attrValue));
					}
					user.put(attribute.getID(), values);
				}
				users.add(user);
			}
		} catch (NamingException e) {
			CommonConstants.logger.log(Level.WARNING, "Users of " + domainName + " not read", e);
		} finally {
			if (context != null) {
				context.close();
			}
		}
		return users;
	}

	/**
	 * AD's text of a GUID: its first three fields are stored little-endian.
	 */
	static String getGUIDText(byte[] guid) {
		ByteBuffer stored = ByteBuffer.wrap(guid).order(ByteOrder.LITTLE_ENDIAN);
		ByteBuffer text = ByteBuffer.allocate(16).putInt(stored.getInt()).putShort(stored.getShort()).putShort(stored.getShort()).put(guid, 8, 8).flip();
		return new UUID(text.getLong(), text.getLong()).toString();
	}

	public static boolean isADAuthenticationDisabled() throws Exception {
		return "true".equals(CommonUtil.getProductParamValue("AD_AUTHENTICATION_DISABLED"));
	}
}
