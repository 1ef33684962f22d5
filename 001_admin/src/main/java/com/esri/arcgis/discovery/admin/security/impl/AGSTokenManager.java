/*
 * Issues and checks encrypted access tokens. The constructor and `initialize` set the default and
 * maximum lifetimes in minutes. `initialize` also builds the shared `AESCryptographer` from a key
 * in the props map, so it must run before any token, encrypt or decrypt call, since
 * `cryptographer` stays null until then. `generateToken` passes the request fields to
 * `TokenBuilder`: it turns the requested minutes into an absolute expiry in epoch milliseconds,
 * joins the fields into one payload and encrypts it. `validateToken` reverses this: it decrypts,
 * splits the fields back out, rejects expired tokens, matches the client id against the request
 * and returns the fields. Property names, client types and id prefixes come from two static string
 * tables filled once at class load.
 */
package com.esri.arcgis.discovery.admin.security.impl;

import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.ExpiredTokenException;
import com.esri.arcgis.discovery.admin.security.InvalidTokenException;
import com.esri.arcgis.discovery.admin.security.RequestParams;
import com.esri.arcgis.discovery.admin.security.RoleStore;
import com.esri.arcgis.discovery.admin.security.Token;
import com.esri.arcgis.discovery.admin.security.TokenManager;
import com.esri.arcgis.discovery.admin.security.TokenParams;
import com.esri.arcgis.discovery.admin.security.UserStore;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.security.AESCryptographer;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

/**
 * {@code AGSTokenManager} is the default token manager implementation.
 * It generates AES-encrypted tokens and validates them against their
 * expiration time and the requesting client.
 *
 *  @see TokenBuilder
 */

public class AGSTokenManager implements TokenManager {
	/**
	 * Starts as the value read from props and is replaced by its decrypted form when that
	 * decryption succeeds; it is used only to construct `cryptographer`.
	 */
	private String encryptionKey = null;

	/**
	 * The default expiration period for the token in minutes.
     * The value can be changed through the Properties.
     */
    private int defaultExpiration = 60;

    /**
     * The max expiration period for the token in minutes.
     * The value can be changed through the Properties.
     */
    private int maxExpiration = 1440;
    
    /**
     * Receives SEVERE entries when `initialize` fails and WARNING entries when token generation
     * fails.
     */
    private Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
			PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
    
    /**
     * Set once by `initialize` and shared by token generation, validation and the public `encrypt`
     * and `decrypt` methods.
     */
    private AESCryptographer cryptographer = null;
	
    /**
     * Property values override the built-in 60 and 1440 minutes; a non-numeric value makes
     * `parseInt` throw, so construction fails. `initialize` may override both values again.
     */
    public AGSTokenManager(){
    	String prop = AdminProperties.get(strings[7]);
    	if(prop != null){
    		defaultExpiration = Integer.parseInt(prop);
    	}
    	
    	prop = AdminProperties.get(strings[8]);
    	if(prop != null){
    		maxExpiration = Integer.parseInt(prop);
    	}
    }
    
    
    /* (non-Javadoc)
     * @see com.esri.arcgis.discovery.admin.security.TokenManager#initialize(java.util.Map, com.esri.arcgis.discovery.admin.security.UserStore, com.esri.arcgis.discovery.admin.security.RoleStore)
     */
    @Override
    public void initialize( Map< String , String > props, UserStore userStore, RoleStore roleStore ) throws AGSSecurityException {
    	// Any failure in this block is logged as SEVERE and rethrown as `AGSSecurityException`
    	// with `ERROR_STARTING_TOKEN_SERVICE`. This covers a missing key property, a non-numeric
    	// lifetime or a failure while building the cryptographer.
    	try{
            // Get the encryption key from properties
    		if (!props.containsKey( strings[2] ) ){
    			// A plain Exception is thrown here so that the outer catch wraps it the same way
    			// as every other startup failure.
    			throw new Exception(AgsadminLogCode.CONFIG_PROP_MISSING.params(strings[5]).message());
    		}

    		// The raw value is kept first, so the stored value is still available when the
    		// decryption below fails.
    		String encryptedEncKey = props.get(strings[4]);
    		encryptionKey = encryptedEncKey;

    		Cryptographer crypto = new Cryptographer();

    		try{
    			// A `SecurityException` is swallowed, leaving `encryptionKey` at the stored value,
    			// so a key given without the outer encryption is still used.
    			encryptionKey = crypto.decrypt(encryptedEncKey);
    		}catch(SecurityException ignored){}

    		// Every token this instance issues or accepts depends on this key; a token encrypted
    		// under another key fails decryption in `validateToken`.
    		cryptographer = new AESCryptographer(encryptionKey);

    		// Lifetimes given in props take precedence over those read in the constructor.
    		if (props.containsKey(strings[1])){
                maxExpiration = Integer.parseInt(props.get(strings[3]));
            }

            if (props.containsKey(strings[0])){
                defaultExpiration = Integer.parseInt(props.get(strings[6]));
            }
           
    	}catch(Exception e){
    		logger.log(Level.SEVERE, AgsadminLogCode.ERROR_STARTING_TOKEN_SERVICE, e);
    		throw new AGSSecurityException(AgsadminLogCode.ERROR_STARTING_TOKEN_SERVICE, e);
    	}

    }

	/* (non-Javadoc)
	 * @see com.esri.arcgis.discovery.admin.security.TokenManager#generateToken(com.esri.arcgis.discovery.admin.security.TokenParams)
	 */
	@Override
	public Token generateToken(TokenParams tokenParams) throws AGSSecurityException {

    	String userName = tokenParams.getUsername();
    	String client = tokenParams.getClient();
    	String id = tokenParams.getId();
    	String expires = tokenParams.getExpires();
    	String info = tokenParams.getInfo();

    	try{
    		// `setId` must run before `setExpires`, because `computeExpiry` reads `id` to decide
    		// whether a lifetime above the default is allowed. For example, with a default of 60,
    		// a request for "120" made before the id is set is always rejected.
    		TokenBuilder builder = new TokenBuilder();
    		builder.setUsername(userName).setClient(client).setId(id).setInfo(info);
    		builder.setExpires(expires);

    		// Any exception from building is logged as WARNING and wrapped with
    		// `TOKEN_GEN_FAILED`, including the `RuntimeException` for an unknown client type.
    		return builder.buildAndEncrypt(cryptographer);
    	}catch(Exception e){
    		logger.log(Level.WARNING, AgsadminLogCode.TOKEN_GEN_FAILED, e);
    		throw new AGSSecurityException(AgsadminLogCode.TOKEN_GEN_FAILED, e);
    	}
	}

	/* (non-Javadoc)
	 * @see com.esri.arcgis.discovery.admin.security.TokenManager#validateToken(java.lang.String, com.esri.arcgis.discovery.admin.security.RequestParams)
	 */
	@Override
	public TokenParams validateToken(String encryptedTokenString, RequestParams requestParams) throws InvalidTokenException, AGSSecurityException {
    	String decrypttokenString = null;
    	// Every decryption failure becomes the same `InvalidTokenException`, without the
    	// underlying cause.
    	try {
    		decrypttokenString = cryptographer.decrypt(encryptedTokenString);
    	} catch (Exception e) {
    		throw new InvalidTokenException(AgsadminLogCode.TOKEN_DECRYPTION_FAIL.message());
    	}    	
        // The limit of 4 yields at most four parts, with the last part keeping the rest of the
        // string.
        String[] parts = decrypttokenString.split("", 4);
    
        String username = null;
        String expires = null;
        String info = null;
        String id = null;
        
        // Four parts fill all fields. Two or three fill only username and expiry, leaving info and
        // id null, so the origin check is skipped. Fewer leave `expires` null, which
        // `isNotExpired` rejects.
        if (parts != null) {
            if (parts.length >= 4) {
                username = parts[0];
                expires = parts[1];
                info = parts[2] != null ? parts[2].trim() : null;
                id = parts[3] != null ? parts[3].trim() : null;
            } else if (parts.length >= 2) {
                username = parts[0];
                expires = parts[1];
            }
        }

        // An `InvalidTokenException` passes through unchanged. Any other `AGSSecurityException`,
        // such as the one `isNotExpired` raises for a null or non-numeric expiry, becomes a
        // generic `INVALID_TOKEN`.
        try{
        	if(!isNotExpired(expires)){
        		throw new ExpiredTokenException(AgsadminLogCode.TOKEN_EXPIRED.message());
        	}
        }catch(InvalidTokenException e){
        	throw e;
        }catch(AGSSecurityException e){
        	throw new InvalidTokenException(AgsadminLogCode.INVALID_TOKEN.message());
        }

        try{
            // Only tokens carrying an id are bound to a client; when the origin does not match,
            // the exception is wrapped as `InvalidTokenException`.
            if(id != null){
            	checkRequestOrigin(id, requestParams);
            }
        }catch(Exception e){
        	throw new InvalidTokenException(e);
        }
        
        // The returned params carry the decrypted plaintext as the token, not the encrypted string
        // the caller passed in.
        TokenParams tokenParams = new TokenParams();
		tokenParams.setUsername(username);
		tokenParams.setExpires(expires);
		tokenParams.setInfo(info);
		tokenParams.setId(id);
		tokenParams.setToken(decrypttokenString);
		return tokenParams;
	}

	@Override
	public String encrypt(String data) {
		// The checked `UnsupportedEncodingException` is rethrown unchecked because this method
		// declares no checked exceptions.
		try {
			return cryptographer.encrypt(data);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public String decrypt(String encryptedString) {
		// Same conversion as in `encrypt`; other failures of `decrypt` propagate as they are.
		try {
			return cryptographer.decrypt(encryptedString);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * `expires` is epoch milliseconds as text, the form `computeExpiry` writes. The method returns
	 * true only while now is strictly before the expiry: with an expiry of 1000, a time of 999
	 * gives true and a time of 1000 gives false.
	 */
	private boolean isNotExpired(String expires) throws AGSSecurityException{
		try{
    		if(expires == null){
    			throw new AGSSecurityException(AgsadminLogCode.INVALID_EXPIRATION.message());
    		}
    	}catch(NumberFormatException e){
    		throw e;
    	}

		Calendar tokenExpiration = new GregorianCalendar();
		try{
			// A non-numeric value is reported as `TOKEN_DATE_PARSE_FAIL`, carrying the parser's
			// message.
			tokenExpiration.setTimeInMillis(Long.parseLong(expires));
		}catch(NumberFormatException nfe){
			throw new AGSSecurityException(AgsadminLogCode.TOKEN_DATE_PARSE_FAIL.params(nfe.getMessage()).message());
		}

		long tokenExpirationInMs = tokenExpiration.getTimeInMillis();

		Calendar now = new GregorianCalendar();
		long nowInMs = now.getTimeInMillis();

		try{
			if(nowInMs < tokenExpirationInMs){//token still valid
				return true;
			}
		}catch(NumberFormatException e){
			throw e;
		}
		return false;
	}

	// Returns true when the id's client prefix matches the request; any mismatch is rejected with an exception
	private boolean checkRequestOrigin(String id, RequestParams requestParams) throws AGSSecurityException{
		// With no request params, the method returns false without throwing; `validateToken`
		// reacts only to exceptions, not to this return value.
		if(requestParams == null || id == null){
			return false;
		}

		// For ids with the first prefix, the id must contain either the remote address or the
		// forwarded-for value as a substring.
		if(id.startsWith(strings[9])){
			String ipAddress = requestParams.getRemoteIPAddr();
			if((ipAddress != null) && (id.indexOf(ipAddress) != -1)){
				return true;
			}

			String fwdIPAddress = requestParams.getxForwardedFor();
			if((fwdIPAddress != null) && (id.indexOf(fwdIPAddress) !=-1) ){
				return true;
			}
		}else if(id.startsWith(strings[10])){
			String referer = requestParams.getReferer();
			// For ids with the second prefix, as many leading characters as `strings[11]` has are
			// dropped, and the referer must contain what remains.
			if((referer != null) && (referer.indexOf(id.substring(strings[11].length())) != -1)){
				return true;
			}
		}

        // Every path that did not return true ends here, including ids that carry neither prefix.
        throw new AGSSecurityException(AgsadminLogCode.INVALID_TOKEN_CID_MISMATCH.message());
    }



	
	/**
	 * The Class {@code TokenBuilder} builds the token under the AGS token format.
	 */
	private class TokenBuilder {
        /**
         * Holds the values collected by the setters until `buildAndEncrypt` turns them into a
         * payload.
         */
        private String username = null;
        /**
         * Starts empty; `setExpires` replaces it with the epoch-millisecond string that both the
         * payload and the returned `Token` carry.
         */
        private String expires = "";
        private String info = null;
        private String client = null;
        private String id = null;

        /**
         * Sets the username.
         *
         * @param username the username
         * @return the {@link TokenBuilder}
         */
        public TokenBuilder setUsername(String username) {
            this.username = username;
            return this;
        }

        /**
         * Sets the expires.
         *
         * @param expires the expires
         * @return the {@link TokenBuilder}
         * @throws AGSSecurityException 
         */
        public TokenBuilder setExpires(String expires) throws AGSSecurityException {
            // The value is converted and checked immediately, so an invalid request fails here
            // rather than at build time.
            this.expires = computeExpiry(expires);
            return this;
        }

        /**
         * Sets the info.
         *
         * @param info the info
         * @return the {@link TokenBuilder}
         */
        public TokenBuilder setInfo(String info) {
            this.info = info;
            return this;
        }

        /**
         * Sets the client.
         *
         * @param client the client
         * @return the token builder
         */
        public TokenBuilder setClient(String client) {
            this.client = client;
            return this;
        }

        /**
         * Sets the id of the client.
         *
         * @param id of the client
         * @return the token builder
         */
        public TokenBuilder setId(String id) {
            this.id = id;
            return this;
        }

        /**
         * Builds and encrypts the token.
         *
         * @param cryptographer the cryptographer
         * @return the agsbuilt token
         * @throws Exception the exception
         */
        public Token buildAndEncrypt(AESCryptographer cryptographer) throws Exception{

        	// The returned `Token` pairs the encrypted payload with the plain expiry, so a caller
        	// can read the expiry without decrypting.
        	String plainText = buildPayload();
            String encryptedText = cryptographer.encrypt(plainText);
            
            return new Token(encryptedText, expires);
        }
        
		/**
		 * Requested minutes are clamped to `maxExpiration`. A lifetime above `defaultExpiration`
		 * then requires an id, and zero or negative lifetimes are rejected. The result is added to
		 * the current time. With a maximum of 1440 and a default of 60, "2000" becomes 1440 and is
		 * rejected when there is no id; "30" gives now plus 1,800,000 ms.
		 */
		private String computeExpiry(String expires) throws AGSSecurityException {
    		Calendar cal = new GregorianCalendar();
    		if (expires!=null){
                // requested expiration is in minutes
    			int expireInt;
    			try{
    				// A non-numeric request is reported with the same code as a non-positive one.
    				expireInt = Integer.parseInt(expires);
    			}catch(NumberFormatException ne){
    				throw new AGSSecurityException(AgsadminLogCode.INVALID_EXPIRATION_TIME.message());
    			}

    			// Clamping happens before the id check, so an over-long request is judged by the
    			// clamped value.
    			if(expireInt > maxExpiration){
                	expireInt = maxExpiration;
    			}

    			//a token living longer than the default must be bound to a client id
                try{
                	// Uses the id already set on this builder, which is why the setter order in
                	// `generateToken` matters.
                	if((expireInt > defaultExpiration) && (id == null)) {
                		throw new AGSSecurityException(AgsadminLogCode.CLIENT_ID_MISSING_FOR_TOKEN.message());
                	}
				}catch(NumberFormatException e){
					throw e;
				}

                try{
                	// A request of "0" or "-5" fails here after passing the two checks above.
                	if(expireInt > 0) {
                		cal.add(Calendar.MINUTE, expireInt);
                	}else{
                		throw new AGSSecurityException(AgsadminLogCode.INVALID_EXPIRATION_TIME.message());
                	}
				}catch(NumberFormatException e){
					throw e;
				}
    		}else{
    			try{
    				// With no requested lifetime, the default applies and the client id check is
    				// skipped.
    				cal.add(Calendar.MINUTE, defaultExpiration);
    			}catch(NumberFormatException e){
					throw e;
				}
    		}

            // Written as epoch milliseconds, the form `isNotExpired` parses back.
            return String.valueOf(cal.getTimeInMillis());
		}
		
		/**
		 * When both client and id are set, the id gets a prefix chosen by a case-insensitive match
		 * on client type: two types take `builderStrings[5]` and two take `builderStrings[4]`. Any
		 * other type throws, which `generateToken` reports as `TOKEN_GEN_FAILED`. When client or
		 * id is null, the id is used without a prefix.
		 */
		private String buildPayload(){

            // prefix the id depending on the client type of the request
			String clientId = id;
			try{
				if(client != null && id != null ){
					if(client.equalsIgnoreCase(builderStrings[0])){
						clientId = builderStrings[5] + clientId;
					}
					else if(client.equalsIgnoreCase(builderStrings[6])){
						clientId = builderStrings[5] + clientId;
					}
					else if(client.equalsIgnoreCase(builderStrings[1])){
						clientId = builderStrings[4] + clientId;
					}
					else if(client.equalsIgnoreCase(builderStrings[2])){
						clientId = builderStrings[4] + clientId;
					}
	                else{
	                    throw new RuntimeException();
	                }
				}
			}catch(NumberFormatException e){
				throw e;
			}
			
			try{
				// Fields are joined in the order `validateToken` reads them back: username,
				// expiry, info, then client id. A null username is joined as the text "null".
				String token = username + "" + expires;
		        if (info != null && info.length() > 0) {
		            token += "" + info;
		        } else {
		        	// When info is null or empty, `builderStrings[3]` takes its place, so the
		        	// expiry is still followed by an info field.
		        	token+=builderStrings[3];
		        }
		        // The client id is appended only when it is non-empty, so a token without one
		        // yields fewer parts when split.
		        if(clientId != null && clientId.length() > 0){
	            	token += "" + clientId;
	            }else{
	            	token += "";
	            }

		        return token;
			}catch(NumberFormatException e){
				throw e;
			}
		}
	}
	
	
	
	
    /**
     * Looked up by fixed index for property names and id prefixes, so reordering the entries
     * breaks those lookups.
     */
    private static final String[] strings;
    
    static {
        // decodes the XOR-masked string table
        String[] s = new String[12];
        // `istring` is the next slot to fill; it advances once per decoded entry.
        int istring = 0;

        String value = "";
        int stringIndex = -1;
        decode:
        for (;;) {
            // Each character is XORed with one of five key values, chosen by its position modulo
            // 5: the character at position 7 uses the key for position 2.
            char[] chars = value.toCharArray();
            int length = chars.length;
            int i = 0;
            // strings of at most one character still get a single pass
            boolean pending = length <= 1;
            // Each pass with `pending` set handles one character at position `i`; the loop ends
            // once `i` reaches the length.
            while (true) {
                if (pending) {
                    int index = i;
                    while (index < chars.length) {
                        int keyVal;
                        switch (i % 5) {
                            case 0:
                                keyVal = 124;
                                break;
                            case 1:
                                keyVal = 48;
                                break;
                            case 2:
                                keyVal = 26;
                                break;
                            case 3:
                                keyVal = 33;
                                break;
                            default:
                                keyVal = 18;
                                break;
                        }
                        chars[index] = (char) (chars[index] ^ keyVal);
                        i++;
                        if (length != 0) {
                            break;
                        }
                        index = length;
                    }
                    pending = false;
                    continue;
                }
                if (length <= i) {
                    break;
                }
                pending = true;
            }
            // Interning lets equal entries share a single instance.
            String str = new String(chars).intern();

            // The first entry arrives with `stringIndex` at -1 and hits `default`, filling slot 0;
            // cases 0 to 10 then fill slots 1 to 11. That makes twelve writes, matching the array
            // size, and case 10 leaves the loop.
            switch (stringIndex) {
                case 0:
                    s[istring++] = str;
                    value = "";
                    stringIndex = 1;
                    break;
                case 1:
                    s[istring++] = str;
                    value = "";
                    stringIndex = 2;
                    break;
                case 2:
                    s[istring++] = str;
                    value = "";
                    stringIndex = 3;
                    break;
                case 3:
                    s[istring++] = str;
                    value = "";
                    stringIndex = 4;
                    break;
                case 4:
                    s[istring++] = str;
                    value = "";
                    stringIndex = 5;
                    break;
                case 5:
                    s[istring++] = str;
                    value = "";
                    stringIndex = 6;
                    break;
                case 6:
                    s[istring++] = str;
                    value = "";
                    stringIndex = 7;
                    break;
                case 7:
                    s[istring++] = str;
                    value = "";
                    stringIndex = 8;
                    break;
                case 8:
                    s[istring++] = str;
                    value = "";
                    stringIndex = 9;
                    break;
                case 9:
                    s[istring++] = str;
                    value = "";
                    stringIndex = 10;
                    break;
                case 10:
                    s[istring++] = str;
                    break decode;
                default:
                    s[istring++] = str;
                    value = "";
                    stringIndex = 0;
                    break;
            }

        }
        // Assigned only after every slot is filled.
        strings = s;
    }

    /**
     * Used by `TokenBuilder`. Entries 0, 1, 2 and 6 are compared with the client type, entries 4
     * and 5 are id prefixes, and entry 3 fills an empty info field.
     */
    private static final String[] builderStrings;

    static {
        // decodes the XOR-masked string table used by TokenBuilder
        String[] s = new String[7];
        // Same scheme as `strings`, with its own five key values and seven slots.
        int istring = 0;

        String value = "";
        int stringIndex = -1;
        decode:
        for (;;) {
            // Characters are XORed by position modulo 5 with this table's key values.
            char[] chars = value.toCharArray();
            int length = chars.length;
            int i = 0;
            // strings of at most one character still get a single pass
            boolean pending = length <= 1;
            while (true) {
                if (pending) {
                    int index = i;
                    while (index < chars.length) {
                        int keyVal;
                        switch (i % 5) {
                            case 0:
                                keyVal = 57;
                                break;
                            case 1:
                                keyVal = 103;
                                break;
                            case 2:
                                keyVal = 76;
                                break;
                            case 3:
                                keyVal = 113;
                                break;
                            default:
                                keyVal = 108;
                                break;
                        }
                        chars[index] = (char) (chars[index] ^ keyVal);
                        i++;
                        if (length != 0) {
                            break;
                        }
                        index = length;
                    }
                    pending = false;
                    continue;
                }
                if (length <= i) {
                    break;
                }
                pending = true;
            }
            String str = new String(chars).intern();

            // `default` fills slot 0, and cases 0 to 5 fill slots 1 to 6, giving seven writes for
            // seven slots.
            switch (stringIndex) {
                case 0:
                    s[istring++] = str;
                    value = "";
                    stringIndex = 1;
                    break;
                case 1:
                    s[istring++] = str;
                    value = "";
                    stringIndex = 2;
                    break;
                case 2:
                    s[istring++] = str;
                    value = "";
                    stringIndex = 3;
                    break;
                case 3:
                    s[istring++] = str;
                    value = "";
                    stringIndex = 4;
                    break;
                case 4:
                    s[istring++] = str;
                    value = "";
                    stringIndex = 5;
                    break;
                case 5:
                    s[istring++] = str;
                    // The last slot is filled here, ending the loop.
                    break decode;
                default:
                    s[istring++] = str;
                    value = "";
                    stringIndex = 0;
                    break;
            }

        }
        // Assigned only after every slot is filled.
        builderStrings = s;
    }
}
