/*
 * Java wrappers around native Windows shell, registry and filesystem calls, loaded from
 * WinUtils.dll, plus three helpers written in Java. elevateUAC rebuilds the command line, passes
 * it to the native checkUAC and turns its result into its own code. deleteOnExit collects files in
 * a static set and registers one shutdown hook, which writes a self-deleting batch script and
 * hands it to the native cleanup call. substituteWinArgs fills a shell command template with file
 * arguments.
 */
package SolleNix.Custom.win;

import SolleNix.Custom.SolleNixUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public class WinUtils {

    static{
        // The library is only loaded on Windows; elsewhere, or if both loads fail, any native call
        // throws UnsatisfiedLinkError.
        if(System.getProperty("os.name").toLowerCase().startsWith("win")){
            File dll=new File(SolleNixUtils.getClassDirectory(WinUtils.class),"WinUtils.dll");
            // Loads the DLL from beside the class first, then falls back to the java.library.path
            // lookup; both failures are swallowed.
            try{System.load(dll.getPath());}catch(Throwable err){/*不做任何处理*/}
            try{System.loadLibrary("WinUtils");}catch(Throwable err){/*不做任何处理*/}
        }
    }

    /**
     * 创建快捷方式
     */
    public native static void createShortcut(String lnkpath,String target,String args,
            String desc,String icon,int iidx,String wpath);

    /**
     * 获取指定用户的开始菜单
     */
    public native static void getStartMenuProgramsPath(String strs[]);

    /**
     * 获取当前用户的桌面路径
     */
    public native static void getDesktopPath(String strs[]);

    /**
     * 获得Windows\Program Files目录
     */
    public native static String getProgramFilesPath();

    /**
     * 获得Windows目录
     */
    public native static String getWindowsPath();

    /**
     * 获得Windows\System32目录
     */
    public native static String getWindowsSystemPath();

    /**
     * 获取当前用户的程序数据目录
     */
    public native static String getUserDataPath();

    /**
     * 获取文件系统详细信息
     */
    public native static void getDiskFreeSpace(String path,long l[]);

    /**
     * 根据扩展名获得指定关联设置
     */
    public native static String getFileAssociation(String ext,String type);

    /**
     * 创建新的文件关联
     */
    public native static void createFileAssociation(String bintype,String id,String name,
            String actions[],String verb,int iidx,String icon,String quicktip,
            String mimetype,boolean edtset[],boolean issys,boolean override);

    /**
     * 清除文件关联注册
     */
    public native static void removeFileAssociation(String binid,String actions[],String type,
            boolean issys,boolean override);

    /**
     * 创建开机自启项
     */
    public native static void createStartupItem(String name,String cmdln,boolean issys,boolean wow64,
            boolean clear);

    /**
     * 移除开机自启项
     */
    public native static void removeStartupItem(String name,boolean issys,boolean wow64);

    /**
     * 退出时执行清理（参数为cmd命令行）
     */
    private native static boolean deleteOnExit(String path);

    /**
     * 在系统重启时清除文件或文件夹
     */
    public native static boolean deleteOnRestart(String path);

    /**
     * 在重启时移动指定源到指定目标
     */
    public native static boolean moveOnRestart(String src,String target);

    /**
     * 添加应用程序信息到控制面板（增加或删除程序）
     */
    public native static void addUninstallEntry(String exename,String dispname,
            String exepath,boolean issys,boolean wow64,boolean modify);

    /**
     * 从控制面板（增加或删除程序）清除应用程序信息
     */
    public native static void removeUninstallEntry(String exename,boolean issys);

    /**
     * 检查UAC权限
     */
    public native static int checkUAC(String exepath,String args);

    /**
     * 判断系统根目录是否可写
     */
    public native static boolean isRootWritable();

    /**
     * Returns null when "-nouaclaunch" is already present, so a relaunched process does not try to
     * relaunch again. Example: {"a b","c"} gives ` "a b" c -nouaclaunch`.
     */
    private static String getRelaunchArgs(String[] args){
        StringBuilder sb=new StringBuilder();
        for(int i=0;i<args.length;i++) {
            if("-nouaclaunch".equals(args[i])) return null;
            sb.append(" ");
            if(args[i].indexOf(" ")>-1) sb.append("\""+args[i]+"\"");
            else sb.append(args[i]);
        }
        sb.append(" -nouaclaunch");
        return sb.toString();
    }

    /**
     * 尝试以UAC权限重启指定程序
     */
    public static int elevateUAC(String path,String[] args){
        if(path==null || args==null) throw new NullPointerException("cannot accept null parameters");
        String exe=null;
        // A null cli leaves exe null too, so checkUAC receives two nulls.
        String cli=getRelaunchArgs(args);
        if(cli!=null){
            if(path.endsWith(".exe")){
                exe=path;
            }else{
                // A path not ending in .exe is run as a jar, e.g. `javaw.exe` with `-jar "C:\My
                // App\x.jar" -nouaclaunch`.
                exe="javaw.exe";
                if(path.indexOf(" ")>-1) path="\""+path+"\"";
                cli="-jar "+path+cli;
            }
        }
        // checkUAC results 1 and 3 map to 2; result 2 maps to 1 only when a relaunch command was
        // built; any other result maps to 0.
        switch(checkUAC(exe,cli)){
            case 1: return 2;
            case 3: return 2;
            case 2: return (exe==null?2:1);
        }
        return 0;
    }

    /**
     * Files to remove after the JVM exits; the set ignores a file that is added twice.
     */
    private static Set<File> doefiles=new HashSet<File>();
    /**
     * Set once the hook is registered, so later calls only add files.
     */
    private static boolean marked=false;
    public static void deleteOnExit(File file){
        doefiles.add(file);
        createShutdownHook();
    }
    public static void deleteOnExit(File[] file){
        doefiles.addAll(Arrays.asList(file));
        createShutdownHook();
    }

    private static void createShutdownHook(){
        if(marked) return;
        Runtime.getRuntime().addShutdownHook(new Thread(){
            public void run(){
                PrintWriter out=null;
                // Reverse path order puts a child such as C:\a\b before its parent C:\a, so inner
                // folders are removed first.
                Set<File> dirs=new TreeSet<File>(Collections.reverseOrder());
                try{
                    File tmpf=File.createTempFile("delself", ".bat");
                    out=new PrintWriter(new FileWriter(tmpf));
                    // Each file's del is followed by a jump back here while it still exists, so
                    // the script keeps retrying until a locked file is released.
                    out.println(":Repeat");
                    for(File file:doefiles){
                        if(file.isDirectory()){
                            dirs.add(file);
                            continue;
                        }
                        out.println("del \""+file.getCanonicalPath()+"\"");
                        out.println("if exist \""+file.getCanonicalPath()+"\" goto Repeat");
                    }
                    for(File file:dirs){
                        // Walks up through the ancestors that exist when the hook runs; `rd /q`
                        // without /s removes only empty folders.
                        while(file!=null && file.exists()){
                            out.println("rd /q \""+file.getCanonicalPath()+"\"");
                            file=file.getParentFile();
                        }
                    }
                    // The script deletes itself as its last step.
                    out.println("del %0");
                    // The native call takes a cmd argument string, so /c runs the script and then
                    // ends.
                    deleteOnExit("/c \""+tmpf.getPath()+"\"");
                }catch(Throwable thb){/*不做任何处理*/
                }finally{
                    try{out.close();}catch(Exception ignore){/*不做任何处理*/}
                }
            }
        });
        marked=true;
    }

    public static String substituteWinArgs(String cmdline,String arg,String extra){
        return substituteWinArgs(cmdline,arg,null,extra);
    }
    public static String substituteWinArgs(String cmdline,String arg,String arg2,String extra){
        // A spaced argument is quoted only if it neither starts nor ends with a quote; a null arg
        // throws here.
        if(arg.indexOf(" ")!=-1 && !arg.startsWith("\"") && !arg.endsWith("\"")) arg="\""+arg+"\"";
        StringBuilder command=new StringBuilder(cmdline);
        if(arg2!=null && arg2.length()>0){
            int[] breaks=SolleNixUtils.getArgBreaks(command.toString());
            // arg2 goes in at the first break position reported by SolleNixUtils.getArgBreaks, or
            // at the end when none is reported.
            if(breaks!=null && breaks.length>0) command.insert(breaks[0], " "+arg2);
            else command.append(" "+arg2);
            cmdline=command.toString();
        }
        int idx=-1;
        // Quoted "%1" is preferred, so its quotes are replaced as well. Example: `app.exe "%1"`
        // with a.txt gives `app.exe a.txt`.
        int tmp=cmdline.indexOf("\"%1\"");
        if(tmp!=-1) idx=tmp;
        tmp=cmdline.indexOf("%1");
        if(tmp!=-1 && idx==-1) idx=tmp;
        if(idx!=-1) command.replace(idx, idx+(cmdline.charAt(idx)=='\"'?4:2), arg);
        int first=idx;
        idx=-1;
        cmdline=command.toString();
        tmp=cmdline.indexOf("\"%*\"");
        if(tmp!=-1) idx=tmp;
        tmp=cmdline.indexOf("%*");
        if(tmp!=-1 && idx==-1) idx=tmp;
        if(idx!=-1){
            // %* gets arg only when there was no %1; otherwise it is removed, so arg appears once.
            if(first==-1) command.replace(idx, idx+(cmdline.charAt(idx)=='\"'?4:2), arg);
            else command.replace(idx, idx+(cmdline.charAt(idx)=='\"'?4:2),"");
        }
        // With neither placeholder, arg is appended after a space.
        if(first==-1 && idx==-1) command.append(" "+arg);
        if(extra!=null && extra.length()>0) return command.toString()+" "+extra;
        return command.toString();
    }
}
