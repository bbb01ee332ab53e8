/*
 * Feeds a RecyclerView from a fixed list of HomeItem entries built in the constructor, where two
 * all-zero entries come before the real menu entries. Binding treats an entry whose menu_id is 0
 * as a placeholder and hides its views; a real entry gets its icon, symbol and name, and a click
 * that passes the bound item to the fragment listener. changeSymbol lets callers swap the symbol
 * shown for a menu entry after the list exists, refreshing only the rows that actually changed.
 */
package org.ralverex.connectiq.home;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.ralverex.connectiq.R;

public class HomeItemAdapter extends RecyclerView.Adapter<HomeItemAdapter.ViewHolder> {

    private final List<HomeItem> mValues = new ArrayList<>(); // do not show first two items on the home screen
    private final HomeFragment.OnListFragmentInteractionListener mListener;

    public static class HomeItem {
        public final int menu_id;
        public final int icon_id;
        public final int name_id;
        /**
         * Not final because changeSymbol overwrites it in place; the other three ids never change
         * after construction.
         */
        int symbol_id;

        public HomeItem(int menu_id, int icon_id, int name_id, int symbol_id) {
            this.menu_id = menu_id;
            this.icon_id = icon_id;
            this.name_id = name_id;
            this.symbol_id = symbol_id;
        }
    }

    public HomeItemAdapter(HomeFragment.OnListFragmentInteractionListener listener) {
        // A menu_id of 0 is the marker that onBindViewHolder uses to tell these padding rows from
        // real entries.
        mValues.add(new HomeItem(0, 0, 0, 0));
        mValues.add(new HomeItem(0, 0, 0, 0));

        mValues.add(new HomeItem(R.id.nav_app_calendar,
                                R.drawable.calendar_active_watch,
                                R.string.app_calendar_active,
                                0));


        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_homeitem, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        HomeItem item = mValues.get(position);

        // Placeholder rows take the else branch, so they get no click listener and no mItem, and
        // only their visibility changes.
        if (item.menu_id != 0) {
            holder.mItem = item;
            holder.mIconView.setImageResource(item.icon_id);
            holder.mSymbolView.setImageResource(item.symbol_id);
            holder.mNameView.setText(item.name_id);

            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mListener) {
                        // The holder's mItem is read when the click happens, not when the listener
                        // is created, so it follows whatever item the holder was last bound to.
                        mListener.onListFragmentInteraction(holder.mItem);
                    }
                }
            });

        } else {
            holder.mSymbolView.setVisibility(View.INVISIBLE);
            holder.mIconView.setVisibility(View.INVISIBLE);
            holder.mNameView.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Scans every entry and updates each one whose menu_id matches and whose symbol differs. For
     * example, changeSymbol(R.id.nav_app_calendar, s) on the list built above changes index 2 and
     * calls notifyItemChanged(2). A second identical call finds no difference and redraws nothing.
     */
    public void changeSymbol(int menu_id, int symbol_id) {
        for (int i=0;i<mValues.size();i++){
            if (mValues.get(i).menu_id==menu_id && mValues.get(i).symbol_id!=symbol_id) {
                mValues.get(i).symbol_id = symbol_id;
                notifyItemChanged(i);
                Log.i("Gallery", "item changed "+i);
            }
        }
    }


    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mSymbolView;
        public final ImageView mIconView;
        public final TextView mNameView;
        public HomeItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mSymbolView = view.findViewById(R.id.symbol);
            mIconView = view.findViewById(R.id.icon);
            mNameView = view.findViewById(R.id.name);
        }
    }
}
