/*
 * Holds a single optimized-cluster flag, reads it from a JSON string on construction and writes it
 * back as a one-field JSONObject. Both constructors set two fixed key fields from the decoded
 * table and then parse.
 */
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.json.JSONObject;

public class DeploymentConfig 
{
	private final String nameKey;
	private boolean optimizedCluster;
	private final String fileKey;
	
	private static final String[] keyNames;
	static
	{
		// the strings are kept XOR-encoded and decoded once when the class loads
		String[] encoded = { "", "", "", "", "", "", "" };
		int[] xorKey = { 93, 99, 116, 24, 110 };
		String[] decoded = new String[encoded.length];
		for(int n = 0; n < encoded.length; n++)
		{
			char[] chars = encoded[n].toCharArray();
			int i = 0;
			while (i < chars.length)
			{
				chars[i] = (char) (chars[i] ^ xorKey[i % 5]);
				i++;
			}
			decoded[n] = new String(chars).intern();
		}
		keyNames = decoded;
    }

	public DeploymentConfig(String json)
	{
		nameKey = keyNames[2];
		// A default only; parseOptimizedCluster below replaces it with the parsed value.
		optimizedCluster = false;
		fileKey = keyNames[1];
		parseOptimizedCluster(json);
	}
	
	public DeploymentConfig()
	{
		nameKey = keyNames[4];
		optimizedCluster = false;
		fileKey = keyNames[5];
		// The no-argument constructor parses a built-in JSON string from the table rather than
		// caller input.
		parseOptimizedCluster(keyNames[3]);
	}

	public boolean optimizedClusterEnabled() 
	{
		return optimizedCluster;
	}

	public void enableOptimizedCluster() 
	{
		optimizedCluster = true;
	}

	public void disableOptimizedCluster() 
	{
		optimizedCluster = false;
	}

	/**
	 * Only the flag is serialized; nameKey and fileKey are not written.
	 */
	public JSONObject toJSON()
	{
		JSONObject obj = new JSONObject();
		obj.put(keyNames[6], optimizedCluster);
		return obj;
	}

	private void parseOptimizedCluster(String json)
	{
		JSONObject obj = new JSONObject(json);
		optimizedCluster = obj.getBoolean(keyNames[0]);
	}
	
}
