/*
 * Holds one named setting within a group and scope, and printSetting writes it to the log.
 */
package gr.selratro.crescento.CMSQLite;

import android.util.Log;

public class CMSetting {
    
    public int id;
    public String group;
    public String name;
    public String value;
    public String scope;
    public String scope_param = "0";
    
    public CMSetting() {
        
    }
    
    /**
     * Arguments come in the order scope, scope_param, value, which differs from the field order.
     */
    public CMSetting(int id, String group, String name, String scope, String scope_param, String value ){
    	this.id = id;
    	this.group = group;
    	this.name = name;
    	this.scope = scope;
    	this.scope_param = scope_param;
    	this.value = value;
    }
    
    public void printSetting() {
    	// The pipes around group and name make any leading or trailing spaces visible in the log.
    	String setting = "Settings: |" + this.group + "| |" + this.name + "| " + 
    			this.value;
    	Log.d("CM Delivery APi", setting);
    }

}
