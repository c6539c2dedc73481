/*
 * Command-line entry point that checks a license and then unpacks a resource stored next to this
 * class. main builds the path to license.properties from the first argument and reads it into a
 * map. It hands that map, with a logger that prints to stderr, to License, and calls extract only
 * when isFlexBuilderProValid passes. extract reads the resource through a bit-inverting filter,
 * parses the result as a zip stream and writes each entry under the output directory. loadClass
 * keeps the Class used to find the resource in a static field.
 */
package flex.charts;

import flex.license.License;
import flex.license.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Extractor {

    public static void main(String[] args) throws IOException{
            
        // One or two arguments are accepted; any other count prints usage and returns before any
        // file is read or written.
        if (args.length <  1  || args.length > 2) {
            printUsage();
            return;
        }
            
        String outputDir;
        
        if (args.length == 2)
        {
            outputDir = args[1];
        }
        else
        {
            // Without a second argument, output goes to the parent of the current working
            // directory.
            outputDir = "..";
        }
        
        String licenseProperties = args[0] + File.separator + "license.properties";
        
        Logger logger = Extractor.createLogger();
        // loadProperties is called twice, so the file is read once for this message and again for
        // License; a missing file throws IOException out of main here.
        System.err.println("using license " + Extractor.loadProperties(licenseProperties) + ", outputing to directory " + outputDir);
        License license = new License(Extractor.loadProperties(licenseProperties), logger);
        // Beta expiry is reported only when the Pro check fails, and both failure branches return
        // before extraction.
        if (license.isFlexBuilderProValid()) {
            System.err.println("license is valid, extracting datavisualisation and automation files to " + outputDir );
        } else if (license.isFlexBuilderBetaExpired()) {
            System.err.println("FlexBuilder beta has expired.");
            return;
        } else {
            System.err.println("Invalid FlexBuilderPro serial number.");
            return;
        }
        
        Extractor.extract(outputDir);
    }

    /** Unpacks the bundled archive src.lzh, inverting every bit, into outputDir. */
    static void extract(String outputDir)
    {
        InputStream is = null;
        BufferedOutputStream fos = null;
        
        try{
            //read compressed stream
            is = Extractor.loadClass("flex.charts.Extractor")
        		.getResourceAsStream("src.lzh");
            InputStream dis = Extractor.xorStream(is);
            BufferedInputStream bis = new BufferedInputStream(dis);
            
            // The zip parser reads through the buffer, which calls the filter's array read, so
            // every byte is inverted before parsing.
            ZipInputStream in = new ZipInputStream(bis);
            ZipEntry entry;
            
            while ((entry = in.getNextEntry()) != null)
            {
                String file = entry.getName();
                if (entry.isDirectory()) 
                {
                    File f = new File(outputDir, file);
                    // Directory entries only create folders; a file entry needs its parent
                    // directory to exist already, otherwise FileOutputStream throws and the catch
                    // ends the whole extraction.
                    f.mkdirs();
                    continue;
                }
                
                File f = new File(outputDir, file);
                fos= new BufferedOutputStream(new FileOutputStream(f));
                
                int c;
                byte copyBuffer[] = new byte[1024];
                // ZipInputStream.read returns -1 at the end of the current entry, which stops the
                // copy so getNextEntry can move to the next one.
                while ((c=in.read(copyBuffer)) > 0)
                {
                    fos.write(copyBuffer, 0, c);
                }
                // Each file is closed here; the finally block only sees the last stream, which is
                // still open only if an exception interrupted its copy.
                fos.close();
            }

            
        } catch (IOException e){
            // Errors are printed and swallowed, so main returns normally even when extraction
            // stopped partway.
            e.printStackTrace();
        } finally {
            Extractor.closeInput(is);  
            Extractor.closeOutput(fos);           
        }
    }
       
    
    private static void closeInput(InputStream is)
    {
        if (is != null) {
            try {
                is.close();
            } catch(Exception e) {}
        }
    }
    
    private static void closeOutput(OutputStream os)
    {
        if (os != null) {
            try {
                os.close();
            } catch(Exception e) {}
        }
        
    }
    
    private static Map loadProperties(String name) throws IOException {
        FileInputStream is = null;
        Map props = null;
        
        try {
            is = new FileInputStream(name);
            Properties temp = new Properties();
            temp.load(is);
            Enumeration en = temp.propertyNames();
            // When the file defines no keys, the method returns null rather than an empty map.
            if (en.hasMoreElements()) {
                props = new HashMap();
                while (en.hasMoreElements()) {
                    final String key = (String)en.nextElement();
                    final String value = temp.getProperty(key);
                    props.put(key, value);
                
                }
            }
        } finally {
            Extractor.closeInput(is); 
        }
        
        return props;
    }
    
    private static Logger createLogger()
    {
        return new Logger()
        {
            public void log(final String message) {
                System.err.println(message);
            }
        };
    }

    // Inverts every bit of the bytes read through the array read method
    private static InputStream xorStream(InputStream is)
    {
        return new FilterInputStream(is) {
            public int read(byte[] bytes, final int off, final int len) throws IOException {
                final int result = super.read(bytes, off, len);
                
                if (result > 0) {
                    for (int i = 0; i < result; i++) {
                        // XOR with all ones flips each bit, so 0x0F becomes 0xF0, and applying it
                        // twice restores the original byte.
                        bytes[off + i] ^= 0xFFFFFFFF;
                    }
                }
                
                return result;
            }
        };
    }
    
    
    private static void printUsage()
    {
        System.err.println("Usage: java -jar DMV-source.jar <license.properties directory> [output directory]");
        System.err.println("\tlicense.properties directory: the directory containing license.properties");
        System.err.println("\toutput directory: optional directory where the datavisualisation and automation source will be extracted");
    }

    
    private static Class extractorClass;
    static Class loadClass(String className) {
        try {
            // The class from the first call is cached, so later calls return it whatever className
            // they pass.
            return Extractor.extractorClass != null?
                   Extractor.extractorClass:
                   (Extractor.extractorClass = Class.forName(className));
        } catch (ClassNotFoundException e) {
            // The checked exception is turned into an Error that keeps the original as its cause.
            throw (Error)new NoClassDefFoundError().initCause(e);
        }
    }                        
}
