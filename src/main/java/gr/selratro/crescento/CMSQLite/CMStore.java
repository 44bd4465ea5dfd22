/*
 * Holds one store. The full constructor converts the latitude and longitude strings to doubles,
 * while the no-argument constructor leaves both at 0.0.
 */
package gr.selratro.crescento.CMSQLite;

public class CMStore {
    
    public int id;
    public String name;
    public String address;
    public String city;
    public String zipcode;
    public String email;
    public String phone1_tag;
    public String phone1;
    public String phone2_tag;
    public String phone2;
    public String phone3_tag;
    public String phone3;
    public int ordering;
    public int published;
    public double lat;
    public double longi;
    public String map_areas;
    
    public CMStore() {
        
    }
    
    /**
     * Arguments follow field order, except that lat and longt arrive as strings. For example,
     * "37.98" becomes 37.98 in lat.
     */
    public CMStore(int id, String name, String address, String city, String zipcode, String email,
    				String phone1_tag, String phone1, String phone2_tag, String phone2,
    				String phone3_tag, String phone3, int ordering, int published,
    				String lat, String longt, String map_areas ) {
    	this.id = id;
    	this.name = name;
    	this.address = address;
    	this.city = city;
    	this.zipcode = zipcode;
    	this.email = email;
    	this.phone1_tag = phone1_tag;
    	this.phone1 = phone1;
    	this.phone2_tag = phone2_tag;
    	this.phone2 = phone2;
    	this.phone3_tag = phone3_tag;
    	this.phone3 = phone3;
    	this.ordering = ordering;
    	this.published = published;
    	// Unlike longitude, an empty or non-numeric latitude throws NumberFormatException and a
    	// null one throws NullPointerException. A null longt also throws, from its equals call.
    	this.lat = Double.parseDouble(lat);
    	// An empty longitude is treated as 0
    	this.longi = Double.parseDouble(longt.equals("") ? "0" : longt);
    	this.map_areas = map_areas;
    }
}
