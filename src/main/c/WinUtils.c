/* WinUtils.dll: the native methods of SolleNix.Custom.win.WinUtils, through the W forms of the
 * Windows API. ../shared/natives.md says what each does. */
#include <windows.h>
#include <shlobj.h>
#include <shlwapi.h>
#include <stdlib.h>
#include <wchar.h>
#include <jni.h>

#define NATIVE(type,name,...) \
    JNIEXPORT type JNICALL Java_SolleNix_Custom_win_WinUtils_##name(JNIEnv *env,jclass cls,##__VA_ARGS__)

#define ROOT(issys) ((issys)?HKEY_LOCAL_MACHINE:HKEY_CURRENT_USER)
#define WOW(wow64) ((wow64)?KEY_WOW64_32KEY:0)
#define RUN L"Software\\Microsoft\\Windows\\CurrentVersion\\"
#define CLASSES L"Software\\Classes\\"

// A Java string as a zero-terminated UTF-16 copy, to free; null stays NULL.
static wchar_t *wstr(JNIEnv *env,jstring s){
    if(s==NULL) return NULL;
    jsize n=(*env)->GetStringLength(env,s);
    wchar_t *w=calloc(n+1,sizeof(wchar_t));
    (*env)->GetStringRegion(env,s,0,n,(jchar*)w);
    return w;
}

static jstring jstr(JNIEnv *env,const wchar_t *w){
    return (*env)->NewString(env,(const jchar*)w,wcslen(w));
}

static wchar_t *item(JNIEnv *env,jobjectArray a,jsize i){
    return wstr(env,(*env)->GetObjectArrayElement(env,a,i));
}

static void setval(HKEY root,REGSAM wow,const wchar_t *key,const wchar_t *name,DWORD type,const void *v,DWORD size){
    HKEY hk;
    if(RegCreateKeyExW(root,key,0,NULL,0,KEY_SET_VALUE|wow,NULL,&hk,NULL)) return;
    RegSetValueExW(hk,name,0,type,v,size);
    RegCloseKey(hk);
}

// A null string leaves the value out.
static void setstr(HKEY root,REGSAM wow,const wchar_t *key,const wchar_t *name,const wchar_t *v){
    if(v) setval(root,wow,key,name,REG_SZ,v,(wcslen(v)+1)*sizeof(wchar_t));
}

static void delval(HKEY root,REGSAM wow,const wchar_t *key,const wchar_t *name){
    HKEY hk;
    if(RegOpenKeyExW(root,key,0,KEY_SET_VALUE|wow,&hk)) return;
    RegDeleteValueW(hk,name);
    RegCloseKey(hk);
}

// True when the extension key names a ProgID other than id.
static BOOL boundelse(HKEY root,const wchar_t *key,const wchar_t *id){
    wchar_t old[1024];
    DWORD size=sizeof(old);
    return RegGetValueW(root,key,NULL,RRF_RT_REG_SZ,NULL,old,&size)==ERROR_SUCCESS && *old && _wcsicmp(old,id);
}

// strs[0] the current user's folder, strs[1] all users', as far as strs reaches.
static void folders(JNIEnv *env,jobjectArray strs,int user,int common){
    int ids[]={user,common};
    wchar_t p[MAX_PATH];
    for(jsize i=0;i<2 && i<(*env)->GetArrayLength(env,strs);i++){
        if(SHGetFolderPathW(NULL,ids[i],NULL,0,p)==S_OK) (*env)->SetObjectArrayElement(env,strs,i,jstr(env,p));
    }
}

static jstring folder(JNIEnv *env,int csidl){
    wchar_t p[MAX_PATH];
    return SHGetFolderPathW(NULL,csidl,NULL,0,p)==S_OK?jstr(env,p):NULL;
}

NATIVE(void,createShortcut,jstring lnkpath,jstring target,jstring args,jstring desc,jstring icon,jint iidx,
        jstring wpath){
    wchar_t *lnk=wstr(env,lnkpath),*t=wstr(env,target),*a=wstr(env,args),*d=wstr(env,desc),*i=wstr(env,icon),
        *w=wstr(env,wpath);
    IShellLinkW *sl;
    IPersistFile *pf;
    HRESULT init=CoInitialize(NULL);
    if(SUCCEEDED(CoCreateInstance(&CLSID_ShellLink,NULL,CLSCTX_INPROC_SERVER,&IID_IShellLinkW,(void**)&sl))){
        if(t) sl->lpVtbl->SetPath(sl,t);
        if(a) sl->lpVtbl->SetArguments(sl,a);
        if(d) sl->lpVtbl->SetDescription(sl,d);
        if(i) sl->lpVtbl->SetIconLocation(sl,i,iidx);
        if(w) sl->lpVtbl->SetWorkingDirectory(sl,w);
        if(SUCCEEDED(sl->lpVtbl->QueryInterface(sl,&IID_IPersistFile,(void**)&pf))){
            pf->lpVtbl->Save(pf,lnk,TRUE);
            pf->lpVtbl->Release(pf);
        }
        sl->lpVtbl->Release(sl);
    }
    if(SUCCEEDED(init)) CoUninitialize();
    free(lnk);free(t);free(a);free(d);free(i);free(w);
}

NATIVE(void,getStartMenuProgramsPath,jobjectArray strs){
    folders(env,strs,CSIDL_PROGRAMS,CSIDL_COMMON_PROGRAMS);
}

NATIVE(void,getDesktopPath,jobjectArray strs){
    folders(env,strs,CSIDL_DESKTOPDIRECTORY,CSIDL_COMMON_DESKTOPDIRECTORY);
}

NATIVE(jstring,getProgramFilesPath){
    return folder(env,CSIDL_PROGRAM_FILES);
}

NATIVE(jstring,getWindowsPath){
    wchar_t p[MAX_PATH];
    return GetWindowsDirectoryW(p,MAX_PATH)?jstr(env,p):NULL;
}

NATIVE(jstring,getWindowsSystemPath){
    wchar_t p[MAX_PATH];
    return GetSystemDirectoryW(p,MAX_PATH)?jstr(env,p):NULL;
}

NATIVE(jstring,getUserDataPath){
    return folder(env,CSIDL_APPDATA);
}

NATIVE(void,getDiskFreeSpace,jstring path,jlongArray l){
    wchar_t *p=wstr(env,path);
    ULARGE_INTEGER caller,total,totalfree;
    if(GetDiskFreeSpaceExW(p,&caller,&total,&totalfree)){
        jlong v[]={caller.QuadPart,total.QuadPart,totalfree.QuadPart};
        jsize n=(*env)->GetArrayLength(env,l);
        (*env)->SetLongArrayRegion(env,l,0,n<3?n:3,v);
    }
    free(p);
}

NATIVE(jstring,getFileAssociation,jstring ext,jstring type){
    wchar_t *e=wstr(env,ext),*t=wstr(env,type),cmd[4096];
    DWORD n=4096;
    jstring r=AssocQueryStringW(0,ASSOCSTR_COMMAND,e,t,cmd,&n)==S_OK?jstr(env,cmd):NULL;
    free(e);free(t);
    return r;
}

NATIVE(void,createFileAssociation,jstring bintype,jstring id,jstring name,jobjectArray actions,jstring verb,
        jint iidx,jstring icon,jstring quicktip,jstring mimetype,jbooleanArray edtset,jboolean issys,jboolean override){
    HKEY root=ROOT(issys);
    wchar_t *ext=wstr(env,bintype),*pid=wstr(env,id),*s,*c,k[1024],v[1024];
    swprintf(k,1024,CLASSES L"%ls",ext);
    if(override || !boundelse(root,k,pid)){
        setstr(root,0,k,NULL,pid);
        setstr(root,0,k,L"Content Type",s=wstr(env,mimetype));free(s);
    }
    swprintf(k,1024,CLASSES L"%ls",pid);
    setstr(root,0,k,NULL,s=wstr(env,name));free(s);
    setstr(root,0,k,L"InfoTip",s=wstr(env,quicktip));free(s);
    if(edtset){
        jboolean b[32]={0};
        DWORD flags=0;
        jsize n=(*env)->GetArrayLength(env,edtset);
        (*env)->GetBooleanArrayRegion(env,edtset,0,n<32?n:32,b);
        for(int i=0;i<32;i++) if(b[i]) flags|=1u<<i;
        setval(root,0,k,L"EditFlags",REG_DWORD,&flags,sizeof(flags));
    }
    if((s=wstr(env,icon))){
        swprintf(k,1024,CLASSES L"%ls\\DefaultIcon",pid);
        swprintf(v,1024,L"%ls,%d",s,iidx);
        setstr(root,0,k,NULL,v);free(s);
    }
    swprintf(k,1024,CLASSES L"%ls\\shell",pid);
    setstr(root,0,k,NULL,s=wstr(env,verb));free(s);
    for(jsize i=0;actions && i+1<(*env)->GetArrayLength(env,actions);i+=2){
        s=item(env,actions,i);c=item(env,actions,i+1);
        swprintf(k,1024,CLASSES L"%ls\\shell\\%ls\\command",pid,s);
        setstr(root,0,k,NULL,c);
        free(s);free(c);
    }
    SHChangeNotify(SHCNE_ASSOCCHANGED,SHCNF_IDLIST,NULL,NULL);
    free(ext);free(pid);
}

NATIVE(void,removeFileAssociation,jstring binid,jobjectArray actions,jstring type,jboolean issys,jboolean override){
    HKEY root=ROOT(issys),hk;
    wchar_t *pid=wstr(env,binid),*ext=wstr(env,type),*s,k[1024];
    DWORD verbs=0;
    for(jsize i=0;actions && i<(*env)->GetArrayLength(env,actions);i+=2){
        swprintf(k,1024,CLASSES L"%ls\\shell\\%ls",pid,s=item(env,actions,i));free(s);
        RegDeleteTreeW(root,k);
    }
    // The ProgID goes once no verb is left.
    swprintf(k,1024,CLASSES L"%ls\\shell",pid);
    if(RegOpenKeyExW(root,k,0,KEY_READ,&hk)==ERROR_SUCCESS){
        RegQueryInfoKeyW(hk,NULL,NULL,NULL,&verbs,NULL,NULL,NULL,NULL,NULL,NULL,NULL);
        RegCloseKey(hk);
    }
    swprintf(k,1024,CLASSES L"%ls",pid);
    if(verbs==0) RegDeleteTreeW(root,k);
    swprintf(k,1024,CLASSES L"%ls",ext);
    if(override || !boundelse(root,k,pid)) delval(root,0,k,NULL);
    SHChangeNotify(SHCNE_ASSOCCHANGED,SHCNF_IDLIST,NULL,NULL);
    free(pid);free(ext);
}

NATIVE(void,createStartupItem,jstring name,jstring cmdln,jboolean issys,jboolean wow64,jboolean clear){
    wchar_t *n=wstr(env,name),*c=wstr(env,cmdln);
    setstr(ROOT(issys),WOW(wow64),clear?RUN L"RunOnce":RUN L"Run",n,c);
    free(n);free(c);
}

NATIVE(void,removeStartupItem,jstring name,jboolean issys,jboolean wow64){
    wchar_t *n=wstr(env,name);
    delval(ROOT(issys),WOW(wow64),RUN L"Run",n);
    delval(ROOT(issys),WOW(wow64),RUN L"RunOnce",n);
    free(n);
}

NATIVE(jboolean,deleteOnExit,jstring path){
    wchar_t *cli=wstr(env,path);
    jboolean r=(INT_PTR)ShellExecuteW(NULL,NULL,L"cmd.exe",cli,NULL,SW_HIDE)>32;
    free(cli);
    return r;
}

NATIVE(jboolean,deleteOnRestart,jstring path){
    wchar_t *p=wstr(env,path);
    jboolean r=MoveFileExW(p,NULL,MOVEFILE_DELAY_UNTIL_REBOOT)!=0;
    free(p);
    return r;
}

NATIVE(jboolean,moveOnRestart,jstring src,jstring target){
    wchar_t *s=wstr(env,src),*t=wstr(env,target);
    jboolean r=MoveFileExW(s,t,MOVEFILE_DELAY_UNTIL_REBOOT|MOVEFILE_REPLACE_EXISTING)!=0;
    free(s);free(t);
    return r;
}

NATIVE(void,addUninstallEntry,jstring exename,jstring dispname,jstring exepath,jboolean issys,jboolean wow64,
        jboolean modify){
    wchar_t *e=wstr(env,exename),*d=wstr(env,dispname),*p=wstr(env,exepath),k[1024];
    HKEY root=ROOT(issys);
    REGSAM wow=WOW(wow64);
    DWORD no=!modify;
    swprintf(k,1024,RUN L"Uninstall\\%ls",e);
    setstr(root,wow,k,L"DisplayName",d);
    setstr(root,wow,k,L"UninstallString",p);
    setstr(root,wow,k,L"DisplayIcon",p);
    setval(root,wow,k,L"NoModify",REG_DWORD,&no,sizeof(no));
    setval(root,wow,k,L"NoRepair",REG_DWORD,&no,sizeof(no));
    free(e);free(d);free(p);
}

NATIVE(void,removeUninstallEntry,jstring exename,jboolean issys){
    wchar_t *e=wstr(env,exename);
    HKEY hk;
    // From both registry views, as addUninstallEntry writes either.
    for(int i=0;i<2;i++){
        if(RegOpenKeyExW(ROOT(issys),RUN L"Uninstall",0,KEY_ALL_ACCESS|(i?KEY_WOW64_32KEY:KEY_WOW64_64KEY),&hk)) continue;
        RegDeleteTreeW(hk,e);
        RegCloseKey(hk);
    }
    free(e);
}

NATIVE(jint,checkUAC,jstring exepath,jstring args){
    HANDLE tok;
    TOKEN_ELEVATION te;
    DWORD size;
    if(!OpenProcessToken(GetCurrentProcess(),TOKEN_QUERY,&tok)) return 3;
    // A Windows without UAC knows no elevation: the process has the rights it will get.
    BOOL known=GetTokenInformation(tok,TokenElevation,&te,sizeof(te),&size);
    CloseHandle(tok);
    if(!known || te.TokenIsElevated) return 0;
    if(exepath==NULL) return 2;
    wchar_t *exe=wstr(env,exepath),*cli=wstr(env,args);
    SHELLEXECUTEINFOW sei={.cbSize=sizeof(sei),.lpVerb=L"runas",.lpFile=exe,.lpParameters=cli,.nShow=SW_SHOWNORMAL};
    jint r=ShellExecuteExW(&sei)?2:1;
    free(exe);free(cli);
    return r;
}

NATIVE(jboolean,isRootWritable){
    wchar_t root[MAX_PATH],p[MAX_PATH];
    ExpandEnvironmentStringsW(L"%SystemDrive%\\",root,MAX_PATH);
    return GetTempFileNameW(root,L"wu",0,p) && DeleteFileW(p);
}
