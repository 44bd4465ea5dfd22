/*
 * Plain device description record of public string fields with no methods, all starting null.
 */
package gr.selratro.crescento.CMSQLite;

public class CMDevice {
    
    public String os_name;
    public String version;
    public String width;
    public String height;
    public String deviceId;
    public String regId;
    public String email;
}
