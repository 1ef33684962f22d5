package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

import java.io.Serializable;

/**
 * Represents a token and its expiration date.
 *
 * @see TokenManager
 */
public class Token implements Serializable
{
    private static final long serialVersionUID = 1L;

    /*
    Token object attributes
    */

    /** Token. */
    public static final String TOKEN = "";

    /** Expiration date. */
    public static final String EXPIRATION_DATE = "";


    // token
    private String tokenString = null;

    // expiration date of the token
    private String expirationDate = null;

    private static final String[] jsonKeys;

    static
    {
        jsonKeys = new String[]{decode(""), decode(""), decode(""), decode("")};
    }


    /**
     * Reverses the XOR encoding of a stored key string.
     *
     * @param encoded encoded string
     *
     * @return decoded, interned string
     */
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length)
        {
            int mask;
            switch (index % 5)
            {
                case 0:
                    mask = 88;
                    break;
                case 1:
                    mask = 82;
                    break;
                case 2:
                    mask = 67;
                    break;
                case 3:
                    mask = 103;
                    break;
                default:
                    mask = 111;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        }
        return new String(chars).intern();
    }


    /**
     * Creates a new Token object.
     *
     * @param token          token string.
     * @param expirationDate expiration date.
     */
    public Token(String token, String expirationDate)
    {
        Args.checkForNull(token);
        this.tokenString = token;
        this.expirationDate = expirationDate;
    }


    /**
     * Returns the token string.
     *
     * @return String
     */
    public String getTokenString()
    {
        return tokenString;
    }


    /**
     * Returns the expiration date of this token.
     *
     * @return String
     */
    public String getExpirationDate()
    {
        return expirationDate;
    }


    /**
     * Converts this object to a JSON document.
     *
     * @return document in the JSONObject.
     */
    public JSONObject toJSON()
    {
        JSONObject jObj = new JSONObject();
        jObj.put(jsonKeys[3], tokenString);
        jObj.put(jsonKeys[2], expirationDate);
        return jObj;
    }


    /**
     * Converts a token JSON string to a Token object.
     *
     * @param jsonTokenPair JSON token pair string
     *
     * @return Token
     */
    public static Token fromJSONString(String jsonTokenPair)
    {
        JSONObject jObj = new JSONObject(jsonTokenPair);
        return new Token(jObj.getString(jsonKeys[0]), jObj.getString(jsonKeys[1]));
    }
}
