/*
 * Holds the chosen point in lat/longt, with found marking that one is set. setLocation is the
 * single way a point gets in: from a stored address, the last known fix or a fresh single update.
 * It draws the marker once the map is ready and starts a background reverse geocode whose result
 * lands in located. onMapReady and setLocation may come in either order, and both call showOnMap,
 * which does nothing until the map exists. Next hands located, or a coordinate-only address, to
 * the Address form.
 */
package gr.selratro.crescento;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import gr.selratro.crescento.CMSQLite.CMAddress;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLAddress;

import java.util.List;
import java.util.Locale;

/**
 * First step of an address: the map shows where the customer is, found through the device's
 * location service, and the Geocoder turns it into a street address for the Address form.
 * address_id 0 is a new address, another id the stored address to place again; locate asks for
 * the user's location at once.
 */
public class AddressMap extends BaseFragment implements OnMapReadyCallback {

    Context con;
    int address_id;
    /**
     * Null until onMapReady; showOnMap checks for it.
     */
    GoogleMap mMap;
    double lat, longt;
    /**
     * True once setLocation has run; lat and longt are meaningful only then.
     */
    boolean found = false;
    /**
     * Limits trips to the location settings to one per my_location tap or per fragment.
     */
    boolean settingsAsked = false;
    /**
     * Reverse-geocoded address for the current point, or null while geocoding runs, after it fails
     * or when no Geocoder exists.
     */
    android.location.Address located;

    public static AddressMap newInstance(int address_id, boolean locate) {
        Bundle args = new Bundle();
        args.putInt("address_id", address_id);
        args.putBoolean("locate", locate);
        AddressMap fragment = new AddressMap();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        con = getActivity();
        view = inflater.inflate(R.layout.address_map, container, false);
        RobotoFont.setRobotoFont(con.getApplicationContext(), view);
        address_id = getArguments().getInt("address_id", 0);
        // For an existing address with stored coordinates, placement starts from them. This runs
        // before the map exists, so the marker waits for onMapReady, while the geocode starts at
        // once.
        for (CMAddress stored : new CMSQLAddress(con).getAddresses("", "", 0, 0)) {
            if (address_id != 0 && stored.id == address_id && stored.lat != null && !stored.lat.isEmpty()) {
                try {
                    setLocation(Double.parseDouble(stored.lat), Double.parseDouble(stored.longt));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        // The map is a child fragment added in code; getMapAsync calls onMapReady when it can
        // draw.
        SupportMapFragment map = new SupportMapFragment();
        getChildFragmentManager().beginTransaction().add(R.id.mapView, map).commit();
        map.getMapAsync(this);

        findViewById(R.id.my_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting the flag lets a fresh tap open the location settings again.
                settingsAsked = false;
                getUserLocation();
            }
        });
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If Next is tapped while geocoding still runs, located is null but found is true,
                // so the form gets only coordinates. With no point at all, null is passed and the
                // form keeps the stored or blank values.
                android.location.Address address = located;
                if (address == null && found) {
                    address = new android.location.Address(Locale.getDefault());
                    address.setLatitude(lat);
                    address.setLongitude(longt);
                }
                // The map step gives way to the form, so that leaving the saved form goes back to
                // where the address was asked for.
                MainActivity activity = (MainActivity) getActivity();
                activity.getSupportFragmentManager().popBackStack();
                activity.replaceFragment(Address.newInstance(address_id, address));
            }
        });
        // locate is true when the map is opened for a new address from the list.
        if (getArguments().getBoolean("locate", false))
            getUserLocation();
        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Covers a point that was set before the map was ready.
        if (found)
            showOnMap();
    }

    void showOnMap() {
        if (mMap == null)
            return;
        LatLng position = new LatLng(lat, longt);
        // Each call adds another marker; earlier ones are not removed.
        mMap.addMarker(new MarkerOptions().position(position).title(getString(R.string.cust_my_location)));
        // Zoom 16 frames a few streets around the point.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 16));
    }

    /**
     * Asks for the location permission when it is missing and for the location settings (answer
     * under request code 1000, which MainActivity hands back here) when no provider is on.
     */
    public void getUserLocation() {
        Activity activity = getActivity();
        // getActivity is null once the fragment is detached, such as when a settings result
        // arrives late.
        if (activity == null)
            return;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request code 100. This call returns at once and does not wait for the permission
            // answer.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100);
            return;
        }
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        String provider = null;
        // GPS is preferred; the network provider is used only when GPS is off.
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            provider = LocationManager.GPS_PROVIDER;
        else if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            provider = LocationManager.NETWORK_PROVIDER;
        if (provider == null) {
            // The first failure opens the settings. A second failure with the flag still set only
            // shows the not-found text, so the user is not sent back to the settings in a loop.
            if (!settingsAsked) {
                settingsAsked = true;
                activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1000);
            } else
                ((TextView) findViewById(R.id.located)).setText(R.string.cust_location_not_found);
            return;
        }
        // A cached fix is used at once. Otherwise a single update is requested, with a progress
        // dialog open until it arrives.
        Location location = manager.getLastKnownLocation(provider);
        if (location != null) {
            setLocation(location.getLatitude(), location.getLongitude());
        } else {
            CMBaseActivity.showDialog("location", 1);
            // A null looper delivers the callback on the calling thread's looper.
            manager.requestSingleUpdate(provider, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // Closes this dialog before setLocation opens its own under the same tag.
                    CMBaseActivity.dismissDialog("location");
                    setLocation(location.getLatitude(), location.getLongitude());
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            }, null);
        }
    }

    void setLocation(final double lat, final double longt) {
        this.lat = lat;
        this.longt = longt;
        found = true;
        // Cleared so that Next never pairs a new point with the address of the previous one.
        located = null;
        showOnMap();
        // Without a Geocoder, located stays null and Next sends a coordinate-only address.
        if (!Geocoder.isPresent())
            return;
        // The worker thread holds the application context rather than the activity.
        final Context app = con.getApplicationContext();
        CMBaseActivity.showDialog("location", 1);
        new Thread() {
            public void run() {
                android.location.Address address = null;
                try {
                    // getFromLocation blocks on network I/O, so it runs off the UI thread and asks
                    // for at most one result.
                    List<android.location.Address> list = new Geocoder(app, Locale.getDefault()).getFromLocation(lat, longt, 1);
                    if (list != null && list.size() > 0)
                        address = list.get(0);
                } catch (Exception e) {
                    Log.d("CM Delivery APi", "Geocoder: " + e.getMessage());
                }
                final android.location.Address result = address;
                // Called from the worker thread; dismissDialog moves the work to the UI thread
                // itself.
                CMBaseActivity.dismissDialog("location");
                Activity activity = getActivity();
                // If the fragment is gone by then, the result is dropped.
                if (activity != null)
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Set on the UI thread, the same thread where the Next click reads it.
                            located = result;
                            if (result != null && view != null)
                                ((TextView) findViewById(R.id.located)).setText(result.getAddressLine(0));
                        }
                    });
            }
        }.start();
    }
}
