/*
 * Shows news ticker entries, each with its name and date text, ordered by ascending modification
 * date, and passes a tap on a row to an ITickerDelegate. The constructor and setList both sort the
 * incoming list by moddate before copying it into the adapter's own list. After construction the
 * adapter keeps that same LinkedList object and only refills it. There is only one row type.
 */
package de.obvenix.epaper.ArrayAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import de.obvenix.epaper.Interfaces.ITickerDelegate;
import de.obvenix.epaper.Models.TickerModel;
import de.obvenix.epaper.R;
import de.obvenix.epaper.util.DBConnect;

import java.util.LinkedList;

public class NewsTickerArrayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private LinkedList<TickerModel> tickerList;
    private DBConnect mDB;
    private ITickerDelegate mTickerDelegate;
    private Picasso picasso;


    public NewsTickerArrayAdapter(Context context, LinkedList<TickerModel> tickerlist, ITickerDelegate tickerDelegate) {
        this.context = context;
        // The caller's list is sorted in place, so its order changes too; the adapter then keeps
        // its own copy in ascending moddate order, e.g. moddates 30, 10, 20 become 10, 20, 30.
        tickerlist.sort((object1, object2) -> Integer.compare(object1.moddate, object2.moddate));
        tickerList = new LinkedList<>(tickerlist);
        // The database singleton is initialized with this context before its instance is fetched.
        DBConnect.initialize(context);
        this.mDB = DBConnect.getInstance();
        if (context != null) {
                picasso = Picasso.get();
        }
        this.mTickerDelegate = tickerDelegate;
    }
    public void setList(LinkedList<TickerModel> tickerList) {
        tickerList.sort((object1, object2) -> Integer.compare(object1.moddate, object2.moddate));
        // Clearing and refilling keeps the adapter's own list object, so later edits to the
        // caller's list do not reach the adapter.
        this.tickerList.clear();
        this.tickerList.addAll(tickerList);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Every view type, including the single one returned by getItemViewType, inflates the
        // ticker row layout.
        switch (viewType) {
            case 0:
            default:
                view = LayoutInflater.from(context).inflate(R.layout.ticker_item_layout, parent,false);
                return new TickerViewHolder(view);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        TickerModel ticker = tickerList.get(position);
        switch (getItemViewType(position)) {
            case 0:
            default:
                if (holder instanceof TickerViewHolder) {
                    TickerViewHolder myHolder = (TickerViewHolder) holder;
                    myHolder.ticker_name.setText(ticker.name);
                    myHolder.datum_textview.setText(ticker.datetime);
                    // A new listener is attached on each bind, so a recycled row reports the
                    // ticker it currently shows, not the one it was created for.
                    holder.itemView.setOnClickListener(new ItemClickListener(ticker) );
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        return tickerList.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so after setList reorders entries an id may refer to a
        // different ticker.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    public static class TickerViewHolder extends RecyclerView.ViewHolder {
        TextView ticker_name;
        TextView datum_textview;

        public TickerViewHolder(View itemView) {
            super(itemView);
            ticker_name = (TextView) itemView.findViewById(R.id.ticker_name);
            datum_textview = (TextView) itemView.findViewById(R.id.datum_textview);
        }
    }

    private class ItemClickListener implements View.OnClickListener {
        private TickerModel mTicker;

        public ItemClickListener(TickerModel ticker) {
            mTicker = ticker;
        }

        @Override
        public void onClick(View v) {
            // Clicks are ignored when no delegate was given.
            if (mTickerDelegate != null) {
                mTickerDelegate.clickItem(mTicker);
            }
        }
    }



}
