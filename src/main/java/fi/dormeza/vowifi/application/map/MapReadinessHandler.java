/*
 * Waits for two independent events, the map fragment's view getting a non-zero size and the
 * GoogleMap becoming available, and calls the listener once both have happened. Each event sets
 * its flag and calls fireCallbackIfReady, so whichever arrives last triggers the callback. The
 * layout listener removes itself after its first call.
 */
package fi.dormeza.vowifi.application.map;

import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

// notifies the listener once the map view has been laid out and the map is ready
class MapReadinessHandler
		implements
		ViewTreeObserver.OnGlobalLayoutListener,
		OnMapReadyCallback
{
	public interface OnGlobalLayoutAndMapReadyListener
	{
		void onMapReady( GoogleMap map );
	}

	private final SupportMapFragment mMapFragment;
	private final View mMapView;
	private final OnGlobalLayoutAndMapReadyListener mListener;
	private boolean mViewReady;
	private boolean mMapReady;
	private GoogleMap mMap;

	MapReadinessHandler( SupportMapFragment mapFragment, OnGlobalLayoutAndMapReadyListener listener )
	{
		mMapFragment = mapFragment;
		mMapView = mapFragment.getView();
		mListener = listener;
		mViewReady = false;
		mMapReady = false;
		mMap = null;

		registerListeners();
	}

	private void registerListeners()
	{
		// A view that already has a width and height needs no layout listener.
		if ( mMapView.getWidth() != 0 && mMapView.getHeight() != 0 )
		{
			// already laid out
			mViewReady = true;
		}
		else {
			mMapView.getViewTreeObserver().addOnGlobalLayoutListener( this );
		}

		mMapFragment.getMapAsync( this );
	}

	@Override
	public void onMapReady( GoogleMap googleMap )
	{
		mMap = googleMap;
		mMapReady = true;
		fireCallbackIfReady();
	}

	@Override
	public void onGlobalLayout()
	{
		final ViewTreeObserver observer = mMapView.getViewTreeObserver();
		// Removed on the first call, so later layout passes don't run this handler again.
		observer.removeOnGlobalLayoutListener( this );

		mViewReady = true;
		fireCallbackIfReady();
	}

	private void fireCallbackIfReady()
	{
		// The call goes through only after both events have arrived, in either order.
		if ( mViewReady && mMapReady )
		{
			mListener.onMapReady( mMap );
		}
	}
}
