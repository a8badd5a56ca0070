/*
 * Loads a properties file from the app's assets once and caches it in a static field. Later calls
 * return that cached object whatever file name they pass.
 */
package com.evvatec.selfcare.mobile.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AssestPropertyReader {
	
    private static Properties properties  = null;
    
    private AssestPropertyReader() {
 
    }

    public static Properties getProperties(Context context, String properties_file) throws IOException {
       // The class lock makes concurrent first calls wait, so only one of them creates and loads
       // the object.
       synchronized (AssestPropertyReader.class) {
           if (properties == null) {
               properties = new Properties();
               AssetManager am = context.getAssets();
               try (InputStream inputStream = am.open(properties_file)) {
                   properties.load(inputStream);
               }
           }
       }
       return properties;
    }
}
