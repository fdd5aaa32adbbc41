package SolleNix.Custom;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.Arrays;

public class SolleNixUtils {

    /**
     * The folder that holds the class file, or the jar that holds the class; null when unknown
     */
    public static File getClassDirectory(Class<?> cls){
        URL url=cls.getResource(cls.getSimpleName()+".class");
        try{
            if("jar".equals(url.getProtocol())) url=((JarURLConnection)url.openConnection()).getJarFileURL();
            return new File(url.toURI()).getParentFile();
        }catch(Exception err){
            return null;
        }
    }

    /**
     * The indices where a Windows command line breaks between its arguments: the whitespace
     * that ends each argument, outside double quotes
     */
    public static int[] getArgBreaks(String cmdline){
        int[] idx=new int[cmdline.length()];
        int n=0;
        boolean quoted=false;
        for(int i=0;i<cmdline.length();i++){
            char ch=cmdline.charAt(i);
            if(ch=='\"') quoted=!quoted;
            else if(!quoted && Character.isWhitespace(ch) && i>0 && !Character.isWhitespace(cmdline.charAt(i-1))) idx[n++]=i;
        }
        return Arrays.copyOf(idx,n);
    }
}
