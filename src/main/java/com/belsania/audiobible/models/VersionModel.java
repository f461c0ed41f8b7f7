/*
 * Builds a version from a JSON object, keeping the object itself and four string fields read from
 * it.
 */
package com.belsania.audiobible.models;

import org.json.JSONObject;

public class VersionModel
{
	public String code;
	public String title;
    public String author;
    public String language;

	public JSONObject jVersion;

    public VersionModel(JSONObject jObject)
    {

        try
        {
            jVersion = jObject;

            // getString throws on a missing key; the exception is only printed, leaving that field
            // and the later ones null.
            code = jObject.getString("code");
            title = jObject.getString("title");
            author = jObject.getString("author");
            language = jObject.getString("language");

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
