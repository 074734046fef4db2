/*
 * Reads the default MimeMap's private extension-to-MIME table through reflection, sorts it by
 * extension, logs it, and writes it out as a JavaScript Map literal to a file.
 */
package com.ixdelin.scrcpy;

import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.TreeMap;

public class SixoReflectionExperiments {
    public static void start(){
        try {
            // Reads the hidden extension-to-MIME table of the platform's default MimeMap
            Class<?> mimeMapClass = Class.forName("libcore.content.type.MimeMap");
            Method getDefaultMethod = mimeMapClass.getDeclaredMethod("getDefault");
            // The receiver is null because getDefault is invoked as a static method.
            Object getDefaultInstance = getDefaultMethod.invoke(null);

            Field extToMimeField = mimeMapClass.getDeclaredField("extToMime");
            // getDeclaredField can return a non-public field, so access is enabled before get
            // reads it.
            extToMimeField.setAccessible(true);
            Map<String, String> extToMime = (Map<String, String>)extToMimeField.get(getDefaultInstance);
            // TreeMap orders entries by extension string, so the output order is stable across
            // runs.
            Map<String, String> sortedExtToMime = new TreeMap<>(extToMime);
            Ln.d("Got default mimpmap: "+ extToMime);
            String content = "const mimeToExt = new Map([\n";
            for (Map.Entry<String, String> entry : sortedExtToMime.entrySet()){
                content += "    ['" + entry.getKey() + "', '" + entry.getValue()+ "'],\n";
            }
            content += "]);\n";
            Ln.d("mimeToext=\n" + content);

            // This PrintWriter constructor creates the file or truncates an existing one.
            PrintWriter outputStream =new PrintWriter("/data/local/tmp/extToMime.txt") ;

            outputStream.write(content);
            outputStream.close();

        } catch (Exception e) {
            // Any reflection or file failure is only printed, so start always returns normally.
            e.printStackTrace();
        }
    }
}
