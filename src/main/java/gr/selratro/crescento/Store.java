/*
 * Shows a page with a header, HTML content in a WebView, and a map marking one store and its
 * delivery areas. onCreateView reads the arguments, picks a store (the argument id, else
 * Constants.STOREID, else the first stored store) and copies its coordinates, areas and address
 * into fields. It then attaches a map fragment whose asynchronous onMapReady callback reads those
 * fields to place a marker, zoom in and draw polygons parsed from the areas JSON.
 */
package gr.selratro.crescento;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;

import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLStore;
import gr.selratro.crescento.CMSQLite.CMStore;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Store extends Fragment implements OnMapReadyCallback {
    Context con;
    protected String title = "", map_areas = "";
    protected String html = "";
    /**
     * -1 means no store was given; onCreateView then substitutes Constants.STOREID.
     */
    protected int storeid = -1;
    private GoogleMap mMap;
    /**
     * These stay 0.0 when no store is found, so the marker then sits at latitude 0, longitude 0.
     */
    private double lat, longt;

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * This variant omits the "storeid" key, so getInt falls back to -1.
     */
    public static Store newInstance(String title, String html_code) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("html_code", html_code);
        Store fragment = new Store();
        fragment.setArguments(args);
        return fragment;
    }

    public static Store newInstance(String title, String html_code, int storeid) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("html_code", html_code);
        args.putInt("storeid", storeid);
        Store fragment = new Store();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.store_webview, container, false);
        Bundle data = getArguments();
        // The header uses this value, but title is later replaced by the store's address, which
        // becomes the marker title.
        title = data.getString("title");
        html = data.getString("html_code");
        storeid = data.getInt("storeid", -1);
        con = getActivity();
        TextView header = (TextView) view.findViewById(R.id.header);
        header.setText(title);
        RobotoFont.setRobotoFontBold(con.getApplicationContext(), header);

        WebView web = (WebView) view.findViewById(R.id.webview);
        web.setBackgroundColor(ContextCompat.getColor(con, R.color.MainBgColor));
        web.getSettings().setDefaultTextEncodingName("UTF-8");
        // The charset is given in the MIME type, and a null encoding means the data is not base64.
        web.loadData(html, "text/html; charset=UTF-8", null);

        CMSQLStore cmsqlStore = new CMSQLStore(getActivity().getApplicationContext());
        if (storeid == -1)
            storeid = Constants.STOREID;

        CMStore store = cmsqlStore.getStoreByID(storeid);
        if (store != null){
            lat = store.lat;
            longt = store.longi;
            map_areas = store.map_areas;
            title = store.address;
        }
        else {
            // If the id matches no store, the first store is used; with no stores at all,
            // map_areas stays "" and no polygons are drawn.
            ArrayList<CMStore> stores = cmsqlStore.getStores();
            if (stores.size()>0){
                lat = stores.get(0).lat;
                longt = stores.get(0).longi;
                map_areas = stores.get(0).map_areas;
                title = stores.get(0).address;
            }
        }
        // The map goes into R.id.mapView as this page's own child, in place of the one a former
        // view of the page held. getMapAsync calls onMapReady later, after the fields above are set.
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        SupportMapFragment mapFragment = new SupportMapFragment();
        ft.replace(R.id.mapView, mapFragment);
        ft.commit();
        mapFragment.getMapAsync(this);

        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

            mMap = googleMap;

        // Add a marker at the store location and move the camera.
        LatLng storeLocation = new LatLng(lat, longt);
        mMap.addMarker(new MarkerOptions().position(storeLocation).title(title));

        // Zoom level 13 is centred on the store marker.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(storeLocation, 13);

        mMap.moveCamera(cameraUpdate);

        // Malformed area JSON is only logged, so the marker and camera stay in place.
        try {
            Log.d("CM Delivery APi", "map areas: " + map_areas);
            createPolygonFromJson(map_areas);
        }
        catch (JSONException jsonEx){
            jsonEx.printStackTrace();
        }


    }

    /**
     * Expects an array of polygons, each an array of objects with "lat" and "long" keys. For
     * example, [[{"lat":1,"long":2},{"lat":3,"long":4},{"lat":5,"long":6}]] draws one triangle.
     * Both "" and "NULL" mean no areas. Stroke and fill share one ARGB colour whose alpha byte is
     * 0x6F, so the areas are partly transparent.
     */
    private void createPolygonFromJson(String json_coords) throws JSONException {
        if(!json_coords.equals("") && !json_coords.equals("NULL") ){

            JSONArray jsonarrayPolygons = new JSONArray(json_coords);
            for(int j=0;j  < jsonarrayPolygons.length(); j++) {
                PolygonOptions polygonOptions = new PolygonOptions();
                polygonOptions.strokeColor( 0x6FED1C24);
                polygonOptions.fillColor(0x6FED1C24);
                JSONArray jsonArrayPoly = jsonarrayPolygons.getJSONArray(j);
                for (int i = 0; i < jsonArrayPoly.length(); i++) {
                    JSONObject jsonObj = jsonArrayPoly.getJSONObject(i);
                    polygonOptions.add(new LatLng(jsonObj.getDouble("lat"), jsonObj.getDouble("long")));
                }
                mMap.addPolygon(polygonOptions);
            }

        }
    }
}
