/*
 * Checks WinUtils through its public behavior: placeholder substitution in command templates,
 * argument-break indices, null rejection in elevateUAC, the batch file that deleteOnExit leaves
 * behind, and that the native library beside the class exports every native method. The
 * deleteOnExit test starts this class's main in a child JVM, so the batch is written by that JVM's
 * shutdown.
 */
package SolleNix.Custom.win;

import static org.junit.Assert.*;

import SolleNix.Custom.SolleNixUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WinUtilsTest {

    @Rule
    public TemporaryFolder tmp=new TemporaryFolder();

    @Test
    public void substitutesPlaceholders(){
        assertEquals("app.exe \"C:\\a b.txt\"",WinUtils.substituteWinArgs("app.exe \"%1\"","C:\\a b.txt",null));
        // Without quotes in the template, %1 gets quoted because the path holds a space, and the
        // extra argument follows it.
        assertEquals("app.exe \"C:\\a b.txt\" -x",WinUtils.substituteWinArgs("app.exe %1","C:\\a b.txt","-x"));
        assertEquals("app.exe f.txt",WinUtils.substituteWinArgs("app.exe %*","f.txt",null));
        assertEquals("app.exe f.txt",WinUtils.substituteWinArgs("app.exe","f.txt",null));
    }

    @Test
    public void insertsArg2AfterProgram(){
        // The four-argument form expects arg2 right after the program token, even when that token
        // is quoted and holds spaces.
        assertEquals("\"C:\\Program Files\\app.exe\" -new \"C:\\a b.txt\" x",
                WinUtils.substituteWinArgs("\"C:\\Program Files\\app.exe\" \"%1\"","C:\\a b.txt","-new","x"));
        assertEquals("app.exe -o f.txt ",WinUtils.substituteWinArgs("app.exe %1 %*","f.txt","-o",null));
        assertEquals("app.exe -o f.txt",WinUtils.substituteWinArgs("app.exe","f.txt","-o",null));
        // In "\"a b\"  c d" the space at 2 is quoted and the one at 6 follows whitespace, leaving
        // breaks 5 and 8.
        assertArrayEquals(new int[]{5,8},SolleNixUtils.getArgBreaks("\"a b\"  c d"));
    }

    @Test
    public void elevateUACRefusesNull(){
        assertThrows(NullPointerException.class,()->WinUtils.elevateUAC(null,new String[0]));
        assertThrows(NullPointerException.class,()->WinUtils.elevateUAC("app.exe",null));
    }

    // The child JVM of deleteOnExitWritesBatch: its shutdown hook writes the batch file.
    public static void main(String[] args){
        WinUtils.deleteOnExit(new File(args[0]));
        WinUtils.deleteOnExit(new File[]{new File(args[1]),new File(args[2])});
    }

    @Test
    public void deleteOnExitWritesBatch() throws Exception{
        File file=tmp.newFile("a b.txt"),dir=tmp.newFolder("d"),inner=tmp.newFolder("d","e");
        // Pointing java.io.tmpdir at the temporary root makes the child write its batch where the
        // test can find it.
        Process child=new ProcessBuilder(new File(System.getProperty("java.home"),"bin/java").getPath(),
                "-Djava.io.tmpdir="+tmp.getRoot(),"-cp",System.getProperty("java.class.path"),
                WinUtilsTest.class.getName(),file.getPath(),dir.getPath(),inner.getPath()).inheritIO().start();
        assertEquals(0,child.waitFor());
        File[] bats=tmp.getRoot().listFiles((d,name)->name.startsWith("delself") && name.endsWith(".bat"));
        assertEquals(1,bats.length);
        List<String> lines=Files.readAllLines(bats[0].toPath());
        String f="\""+file.getCanonicalPath()+"\"";
        // The file is deleted in a retry loop, and the inner folder is removed before its parent.
        assertEquals(Arrays.asList(":Repeat","del "+f,"if exist "+f+" goto Repeat",
                "rd /q \""+inner.getCanonicalPath()+"\"","rd /q \""+dir.getCanonicalPath()+"\""),lines.subList(0,5));
        // The batch ends by deleting itself.
        assertEquals("del %0",lines.get(lines.size()-1));
    }

    @Test
    public void dllStandsWhereLoadedAndExportsEveryNative() throws Exception{
        File dll=new File(SolleNixUtils.getClassDirectory(WinUtils.class),"WinUtils.dll"),out=tmp.newFile();
        assertTrue(dll.isFile());
        // Needs the MinGW objdump on the PATH; -p lists the DLL's export table.
        assertEquals(0,new ProcessBuilder("x86_64-w64-mingw32-objdump","-p",dll.getPath()).redirectOutput(out).start().waitFor());
        String exports=new String(Files.readAllBytes(out.toPath()));
        for(Method m:WinUtils.class.getDeclaredMethods()){
            // The JNI export name must stand alone on its line, so the "] " prefix and newline
            // keep a longer name from matching.
            if(Modifier.isNative(m.getModifiers())) assertTrue(m.getName(),exports.contains("] Java_SolleNix_Custom_win_WinUtils_"+m.getName()+"\n"));
        }
    }
}
