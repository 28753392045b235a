/*
 * Lets the user pick a point on a map and returns it to the caller in a result intent with
 * latitude, longitude and an address string. When MapReadinessHandler reports that both layout and
 * map are ready, onMapReady wires the click listeners and starts a chain: a permission check, then
 * a location settings check, then a one-shot last-known-location fetch. Each failure in that chain
 * falls back to a default camera position. Map taps, POI taps, own-location taps and a fetched
 * location all go through handleMapClick, which replaces the single selected marker, starts a
 * GeocoderTask for it and shows the share button. Tapping the selected marker clears the
 * selection, and the share button returns it.
 */
package fi.dormeza.vowifi.application.map;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PointOfInterest;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.utils.AlertUtils;
import fi.dormeza.vowifi.application.utils.Permissions;

public class LocationPickActivity extends AppCompatActivity implements
		MapReadinessHandler.OnGlobalLayoutAndMapReadyListener,
		GoogleMap.OnMapClickListener,
		GoogleMap.OnMarkerClickListener,
		GoogleMap.OnInfoWindowClickListener,
		GoogleMap.OnMyLocationClickListener,
		GoogleMap.OnPoiClickListener,
		GoogleMap.OnMyLocationButtonClickListener
{
	private static final String DLOG_TAG = "LocationPickActivity";

	/**
	 * These request codes keep the permission dialog answer (onRequestPermissionsResult) apart
	 * from the settings resolution answer (onActivityResult).
	 */
	private static final int LOCATION_PICK_PERMISSION_REQ = 12000;
	private static final int LOCATION_SETTINGS_REQ = 12001;

	/**
	 * Result keys: latitude and longitude are put as doubles, and the address is the current
	 * marker's tag cast to String, which may be null.
	 */
	public final static String EXTRA_PICKED_LATITUDE = "fi.rcshub.vowifimessaginglocation.picked.latitude";
	public final static String EXTRA_PICKED_LONGITUDE = "fi.rcshub.vowifimessaginglocation.picked.longitude";
	public final static String EXTRA_PICKED_ADDRESS = "fi.rcshub.vowifimessaginglocation.picked.address";

	/**
	 * Continent zoom frames the default location, and street zoom frames an own-location fix.
	 */
	private static final float ZOOM_CONTINENT_LEVEL = 5.0f;
	private static final float ZOOM_CITY_LEVEL = 10.0f;
	private static final float ZOOM_STREET_LEVEL = 15.0f;
	private static final float ZOOM_BUILDING_LEVEL = 20.0f;
	private static final float ZOOM_WORLD_LEVEL = 1.0f;

	// shown when the own location is not available
	private static final LatLng DEFAULT_LOCATION = new LatLng( 65.060822, 25.440592 );

	/**
	 * Stays null until onMapReady. The permission, settings and location chain starts only from
	 * there, so mMap is set before those callbacks use it.
	 */
	private GoogleMap mMap = null;
	/**
	 * The one selected point, or null when nothing is selected; its tag is read as the address
	 * when sharing.
	 */
	private Marker mCurrentMarker = null;
	private View mShareLocationButton = null;

	private FusedLocationProviderClient mLocationProvider = null;
	/**
	 * Non-null while a last-location request is pending; getLastLocation uses it to refuse a
	 * second request, and both completion listeners reset it.
	 */
	private Task<Location> mLocationTask = null;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		setContentView( R.layout.location_pick_activity );

		Toolbar toolbar = findViewById( R.id.location_pick_toolbar );
		setSupportActionBar( toolbar );

        // The handler reads the fragment's view size right away, so the fragment must already be
        // created by setContentView. The handler registers itself with the view and the fragment,
        // so no reference needs to be kept.
        SupportMapFragment map = ( SupportMapFragment )
				getSupportFragmentManager().findFragmentById( R.id.location_pick_map_fragment );

		//noinspection ResultOfObjectAllocationIgnored
		new MapReadinessHandler( map, this );

		mShareLocationButton = findViewById( R.id.location_pick_share_button );

		mLocationProvider = LocationServices.getFusedLocationProviderClient( this );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		final int id = item.getItemId();
		// The toolbar up arrow closes the picker without setting a result.
		if ( id == android.R.id.home )
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected( item );
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, @NonNull String permissions[], @NonNull int[] grantResults )
	{
		super.onRequestPermissionsResult( requestCode, permissions, grantResults );
		if ( requestCode == LOCATION_PICK_PERMISSION_REQ )
		{
			// Only the first entry (coarse location) is checked. An empty array, as from a
			// cancelled dialog, counts as denial and falls back to the default view without an
			// alert.
			if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
			{
				// requires permissions
				mMap.setMyLocationEnabled( true );

				checkLocationSettings();
			}
			else {
				showDefaultLocation( false );
			}
		}
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent intent )
	{
		super.onActivityResult( requestCode, resultCode, intent );
		if ( requestCode == LOCATION_SETTINGS_REQ )
		{
			Log.d( DLOG_TAG, "onActivityResult location settings req, result: " + resultCode );
			// Any other code, such as a cancel, leaves the settings unresolved, so the camera
			// falls back without an alert.
			if ( resultCode == RESULT_OK )
			{
				getLastLocation();
			}
			else {
				// RESULT_CANCELED
				showDefaultLocation( false );
			}
		}
	}

	@Override
	public void onMapReady( GoogleMap map )
	{
		// The listeners are wired here because the GoogleMap object only exists once the map is
		// ready.
		mMap = map;
		mMap.setOnMapClickListener( this );
		mMap.setOnMarkerClickListener( this );
		mMap.setOnInfoWindowClickListener( this );
		mMap.setOnMyLocationClickListener( this );
		mMap.setOnMyLocationButtonClickListener( this );
		mMap.setOnPoiClickListener( this );

		UiSettings settings = mMap.getUiSettings();
		settings.setAllGesturesEnabled( true );
		settings.setCompassEnabled( true );
		settings.setIndoorLevelPickerEnabled( true );
		settings.setMapToolbarEnabled( false );
		settings.setZoomControlsEnabled( false );
		// getLastLocation enables the button once permission and settings have passed.
		settings.setMyLocationButtonEnabled( false );	// don't enable until permission granted and known

		checkPermissions();
	}

	@Override
	public boolean onMyLocationButtonClick()
	{
		Log.d( DLOG_TAG, "onMyLocationButtonClick" );
		// Returning false lets the map also move the camera to the own-location dot.
		getLastLocation();
		// do NOT "consume" the click, camera update animation shall be performed also...
		return false;
	}

	@Override
	public void onMapClick( LatLng point )
	{
		// Map taps keep the current zoom and pass no extra info.
		handleMapClick( point, null, mMap.getCameraPosition().zoom );
	}

	@Override
	public void onInfoWindowClick( Marker marker )
	{
		handleMarkerClick( marker );
	}

	@Override
	public boolean onMarkerClick( Marker marker )
	{
		// Returning true for the selected marker consumes the click, so the map neither opens an
		// info window nor recenters. Clicks on any other marker fall through to the default
		// handling.
		return handleMarkerClick( marker );
	}

	@Override
	public void onMyLocationClick( @NonNull Location location )
	{
		Log.d( DLOG_TAG, "onMyLocationClick " + location );
		handleMapClick( new LatLng( location.getLatitude(), location.getLongitude() ), null, ZOOM_STREET_LEVEL );
	}

	@Override
	public void onPoiClick( PointOfInterest poi )
	{
		Log.d( DLOG_TAG, "onPoiClick " + poi.name + " lat-lon: " + poi.latLng );
		// Newlines in the POI name become spaces, so the extra info passed on is a single line.
		handleMapClick( poi.latLng, poi.name.replace( '\n', ' ' ), mMap.getCameraPosition().zoom );
	}

	public void onShareLocationClicked( View v )
	{
		Log.d( DLOG_TAG, "onShareLocationClicked" );

		Intent intent = new Intent();
		// The share button is shown by handleMapClick and hidden by handleMarkerClick, so it is
		// visible only while mCurrentMarker is set.
		intent.putExtra( EXTRA_PICKED_LATITUDE, mCurrentMarker.getPosition().latitude );
		intent.putExtra( EXTRA_PICKED_LONGITUDE, mCurrentMarker.getPosition().longitude );
		intent.putExtra( EXTRA_PICKED_ADDRESS, ( String )mCurrentMarker.getTag() );
		setResult( RESULT_OK, intent );
		finish();
	}

	private void handleMapClick( LatLng position, @Nullable String extraInfo, float zoom )
	{
		// This check only logs. The click is handled even while a location fetch is pending.
		if ( mLocationTask != null )
		{
			Log.d( DLOG_TAG, "handleMapClick - fetching location" );
		}

		// hide the previous marker
		if ( mCurrentMarker != null )
		{
			// Earlier markers are hidden, not removed, so at most one marker is visible at a time.
			mCurrentMarker.setVisible( false );
		}

		mCurrentMarker = mMap.addMarker( new MarkerOptions().position( position ) );

		// initiate background task to request address information
		GeocoderTask task = new GeocoderTask( position, mCurrentMarker, extraInfo );
		// The task gets this specific marker together with its position and extra info, rather
		// than reading mCurrentMarker later.
		task.execute();

		mShareLocationButton.setVisibility( View.VISIBLE );

		// continue existing bearing/tilt
		CameraPosition cameraPosition = mMap.getCameraPosition();
		// Only the target and zoom change, and bearing and tilt are copied from the current
		// camera. For example, a map tilted 30° and rotated 90° keeps that view while it moves to
		// the new point.
		mMap.animateCamera( cameraPosition( position, cameraPosition, zoom ) );
	}

	private boolean handleMarkerClick( Marker marker )
	{
		// Tapping the selected marker deselects it: the marker and the share button are hidden and
		// the reference is cleared.
		if ( marker.equals( mCurrentMarker ) )
		{
			mCurrentMarker.setVisible( false );
			mShareLocationButton.setVisibility( View.GONE );
			mCurrentMarker = null;
			return true;
		}
		return false;
	}

	private void checkPermissions()
	{
		// If permission is already held, the my-location layer is enabled and the settings are
		// checked at once. Otherwise the answer arrives in onRequestPermissionsResult.
		if ( Permissions.hasLocationPermissions() )
		{
			// requires permissions
			mMap.setMyLocationEnabled( true );

			checkLocationSettings();
		}
		else {
			ActivityCompat.requestPermissions(
					this,
					new String[] {
							Manifest.permission.ACCESS_COARSE_LOCATION,
							Manifest.permission.ACCESS_FINE_LOCATION
					},
					LOCATION_PICK_PERMISSION_REQ);
		}
	}

	private void checkLocationSettings()
	{
		// Checked again because this is also reached from the permission result path.
		if ( Permissions.hasLocationPermissions() )
		{
			// The settings check must satisfy both requests. The first asks for high accuracy
			// every 10 * 1000 = 10000 ms. The second asks for balanced power with a fastest
			// interval of 60000 ms and an interval of 60 * 60 * 1000 = 3600000 ms.
			LocationRequest lowFrequencyRequest = LocationRequest.create();
			lowFrequencyRequest.setInterval( 10 * 1000 );
			lowFrequencyRequest.setPriority( LocationRequest.PRIORITY_HIGH_ACCURACY );

			LocationRequest highFrequencyRequest = LocationRequest.create();
			highFrequencyRequest.setFastestInterval( 60 * 1000 );
			highFrequencyRequest.setInterval( 60 * 60 * 1000 );
			highFrequencyRequest.setPriority( LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY  );

			LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
					.addLocationRequest( lowFrequencyRequest )
					.addLocationRequest( highFrequencyRequest );

			SettingsClient client = LocationServices.getSettingsClient( this );
			Task<LocationSettingsResponse> task = client.checkLocationSettings( builder.build() );
			// Listeners bound to the activity are removed when it stops, so these callbacks don't
			// run on a stopped activity.
			task.addOnSuccessListener(
					this,
					new OnSuccessListener<LocationSettingsResponse>() {
						@Override
						public void onSuccess( LocationSettingsResponse locationSettingsResponse )
						{
							// All location settings are satisfied. The client can initialize
							// location requests here.
							Log.d( DLOG_TAG, "checkLocationSettings onSuccess" );
							getLastLocation();
						}
					}
			);
			task.addOnFailureListener(
					this,
					new OnFailureListener() {
						@Override
						public void onFailure( @NonNull Exception e )
						{
							Log.e( DLOG_TAG, "checkLocationSettings onFailure OE " + e );
							// A resolvable failure opens the system settings dialog, and its
							// answer comes back through onActivityResult with
							// LOCATION_SETTINGS_REQ.
							if ( e instanceof ResolvableApiException )
							{
								// Location settings are not satisfied, but this can be fixed
								// by showing the user a dialog.
								try {
									ResolvableApiException resolvable = ( ResolvableApiException )e;
									resolvable.startResolutionForResult( LocationPickActivity.this, LOCATION_SETTINGS_REQ );
								}
								catch ( Exception sendEx )
								{
									Log.e( DLOG_TAG, "checkLocationSettings onFailure IE " + sendEx );
									// If the dialog cannot be launched, the camera falls back to
									// the default location and an alert is shown.
									showDefaultLocation( true );
								}
							}
							else {
								// Location settings are not satisfied. However, we have no way
								// to fix the settings so we won't show the dialog.
								showDefaultLocation( true );
							}
						}
					}
			);
		}
	}

	@SuppressWarnings( { "MissingPermission", "ConstantConditions" } )
	private void getLastLocation()
	{
		// Only one request runs at a time. A call made while one is pending, or before a provider
		// exists, only logs.
		if ( mLocationTask == null && mLocationProvider != null )
		{
			// The button is enabled here, after settings have passed, so later taps on it also
			// come back to this method.
			mMap.getUiSettings().setMyLocationButtonEnabled( true );

			// The fused provider returns a cached fix, which can be null when no recent location
			// exists; that case is handled in onSuccess.
			mLocationTask = mLocationProvider.getLastLocation();
			mLocationTask.addOnSuccessListener(
					new OnSuccessListener<Location>()
					{
						@Override
						public void onSuccess( Location location )
						{
							// Cleared first, so a later call can start a new request and
							// handleMapClick does not log this request as pending.
							mLocationTask = null;
							if ( location != null )
							{
								handleMapClick( new LatLng( location.getLatitude(), location.getLongitude() ), null, ZOOM_STREET_LEVEL );
							}
							else {
								Log.w( DLOG_TAG, "getLastLocation.onSuccess - null" );
								showDefaultLocation( false );
							}
						}
					}
			);
			mLocationTask.addOnFailureListener(
					new OnFailureListener()
					{
						@Override
						public void onFailure( @NonNull Exception e )
						{
							Log.w( DLOG_TAG, "getLastLocation.onFailure", e );
							mLocationTask = null;
							showDefaultLocation( false );
						}
					}
			);
		}
		else {
			Log.w( DLOG_TAG, "getLastLocation task active or no provider" );
		}
	}

	private void showDefaultLocation( boolean showAlert )
	{
		// The fallback always moves to the default point at continent zoom. The alert appears only
		// when the settings failure could not be resolved.
		mMap.animateCamera( cameraPositionForDefault() );
		if ( showAlert )
		{
			AlertDialog.Builder builder = AlertUtils.getBuilder(
					this,
					R.string.msg_ft_cannot_get_location_dlg_title,
					R.string.msg_ft_location_gps_not_enabled_dlg_content,
					false );
			builder.setPositiveButton( R.string.label_ok, null );
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	private static CameraUpdate cameraPositionForDefault()
	{
		return CameraUpdateFactory.newCameraPosition( CameraPosition.builder().target( DEFAULT_LOCATION ).zoom( ZOOM_CONTINENT_LEVEL ).build() );
	}

	private static CameraUpdate cameraPosition( LatLng position, CameraPosition current, float zoom )
	{
		return CameraUpdateFactory.newCameraPosition(
				CameraPosition.builder().target( position ).zoom( zoom ).bearing( current.bearing ).tilt( current.tilt ).build() );
	}
}
