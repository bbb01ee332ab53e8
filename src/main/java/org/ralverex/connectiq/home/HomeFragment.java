/*
 * Shows the app gallery as a two-column grid. The adapter receives the listener that onAttach
 * captured, which is the hosting activity when it implements the interface and null otherwise. The
 * fragment lifecycle attaches before it creates the view, so the listener is set by then.
 * onUpdateState refreshes the calendar item's symbol and does nothing until the adapter exists.
 */
package org.ralverex.connectiq.home;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.ralverex.connectiq.R;
import org.ralverex.connectiq.calendar.CalendarFragment;
import org.ralverex.connectiq.service.FragmentInterface;

/**
 * The home gallery: one item for each app, see {@link HomeItemAdapter}.
 */
public class HomeFragment extends Fragment implements FragmentInterface {

    private OnListFragmentInteractionListener mListener = null;
    private HomeItemAdapter mAdapter = null;

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(HomeItemAdapter.HomeItem item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        RecyclerView view = (RecyclerView) inflater.inflate(R.layout.fragment_home, container, false);
        view.setLayoutManager(new GridLayoutManager(view.getContext(), 2));
        // mListener is null here when the host does not implement the interface, and the adapter
        // is then given null.
        mAdapter = new HomeItemAdapter(mListener);
        view.setAdapter(mAdapter);
        // MainActivity asks for the state before the view exists
        onUpdateState();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to an activity it has left.
        mListener = null;
    }

    @Override
    public void onMenuItem(int id) {
    }

    @Override
    public void onUpdateState() {
        // The adapter is null until onCreateView has run, which is why onCreateView calls this
        // method itself once the adapter is set.
        if (mAdapter != null) {
            mAdapter.changeSymbol(R.id.nav_app_calendar, CalendarFragment.getGalleryStateSymbol());
        }
    }
}
