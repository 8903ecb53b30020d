/*
 * Prints a JSON snapshot of operating-system and hardware details to standard output.
 */
package cc.c3q.info.osinfo;

public class App 
{
    public static void main( String[] args )
    {
        System.out.println( SysInfo.jsonAll() );
    }
}
