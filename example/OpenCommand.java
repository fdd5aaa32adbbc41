import SolleNix.Custom.win.WinUtils;

// Prints the command line that opens FILE, from TEMPLATE or else from the file's association.
public class OpenCommand {

    public static void main(String[] args){
        String file=args[0];
        String template=args.length>1?args[1]:WinUtils.getFileAssociation(file.substring(file.lastIndexOf('.')),"open");
        if(template==null) System.out.println("No program opens "+file);
        else System.out.println(WinUtils.substituteWinArgs(template,file,null));
    }
}
