/*
 * Converts one listing JSON object into ContentValues for the content provider. parseListing
 * builds the full listing row, and parseListingMeta builds a metadata row whose category names
 * come from ContentResolver queries. Both methods read fields with the opt accessors, so a missing
 * key becomes an empty string, false or 0 rather than an exception. Both join payment methods the
 * same way. The class keeps no state.
 */
package com.obvatro.rest;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.obvatro.provider.ClassifiedsContract;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonHandler {


    public static ContentValues parseListing(JSONObject object) {
        ContentValues value = new ContentValues();

        value.put("updated", 1);
        value.put("listing_id", ClassifiedsContract.Listings.getIdFromResourceUri(object.optString("resource_uri")));
        value.put("name", object.optString("name"));
        value.put("details", object.optString("details"));
        value.put("price", object.optString("price"));
        value.put("price_details", object.optString("price_details"));
        // Booleans are stored as 1 or 0, and the JSON key "sold" feeds the is_sold column.
        value.put("is_business", (object.optBoolean("is_business") ? 1 : 0));
        value.put("is_sold", (object.optBoolean("sold") ? 1 : 0));
        value.put("primary_thumb", object.optString("primary_thumb"));
        value.put("optional_text", object.optString("optional_text"));
        String paymentMethod = "";
        // The array is joined with ", " between elements but not after the last one, so
        // ["Cash","Check"] gives "Cash, Check". A missing array leaves an empty string.
        JSONArray paymentMethods = object.optJSONArray("payment_method");
        if (paymentMethods != null) {
            for (int pm = 0; pm < paymentMethods.length(); pm++) {
                paymentMethod += paymentMethods.optString(pm);
                if (pm != paymentMethods.length() - 1) {
                    paymentMethod += ", ";
                }
            }
        }
        value.put("payment_method", paymentMethod);
        value.put("hits", object.optInt("hits"));
        value.put("date_posted", object.optString("date_posted"));
        value.put("date_expire", object.optString("date_expire"));
        // Both user columns are read from the nested "user" object.
        value.put("username", object.optJSONObject("user").optString("display_name"));
        value.put("user_date_joined", object.optJSONObject("user").optString("date_joined"));
        value.put("phone_number", object.optString("phone_number"));
        value.put("address", object.optString("address"));
        value.put("city", object.optString("city"));
        value.put("is_current_user", 0);

        return value;
    }
    
    /**
     * Works like parseListing for the shared fields, but looks up each category's name by querying
     * the resolver at that category's URI and reading the "name" column of the first row.
     */
    public static ContentValues parseListingMeta(JSONObject object, ContentResolver resolver){
    	
    	ContentValues metaValue = new ContentValues();
    	
    	metaValue.put("listing_id", ClassifiedsContract.Listings.getIdFromResourceUri(object.optString("resource_uri")));
    	String paymentMethod = "";
        JSONArray paymentMethods = object.optJSONArray("payment_method");
        if (paymentMethods != null) {
            for (int pm = 0; pm < paymentMethods.length(); pm++) {
                paymentMethod += paymentMethods.optString(pm);
                if (pm != paymentMethods.length() - 1) {
                    paymentMethod += ", ";
                }
            }
        }
        metaValue.put("payment_methods", paymentMethod);
        metaValue.put("optional_text", object.optString("optional_text"));
        metaValue.put("unit", object.optString("unit"));
        // The JSON key show_street is stored under the column show_address.
        metaValue.put("show_address", object.optBoolean("show_street"));
        
        JSONArray categories =  object.optJSONArray("categories");
        
        // Only the first two categories are stored
        for(int c = 0; categories != null && c < categories.length(); c++){
        	// The id is the fifth slash-separated segment, so "/api/v1/category/12/" splits to
        	// ["", "api", "v1", "category", "12"] and gives "12".
        	String category_id = categories.optString(c).split("/")[4];
        	Uri category_uri = ClassifiedsContract.Categories.buildCategoryUri(category_id);
        	
        	Cursor cur = resolver.query(category_uri, null, null, null, null);
            cur.moveToFirst();
        	
        	
        	// Categories after the second are still queried but never written into metaValue.
        	if(c == 0){
        		metaValue.put("category", cur.getString(cur.getColumnIndex("name")));
        		metaValue.put("category_id", Integer.parseInt(category_id));
        	}else if(c == 1){
        		metaValue.put("category_two", cur.getString(cur.getColumnIndex("name")));
        		metaValue.put("category_two_id", Integer.parseInt(category_id));
        	}
        	
        	// Each cursor is closed inside the loop before the next query opens another.
        	cur.close();
        }
        
    	
    	return metaValue;
    }
  
}
