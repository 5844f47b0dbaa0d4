package py.gov.ande.droid.app.ande.activities;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import py.gov.ande.droid.app.ande.R;

/**
 * Menu of icon-and-label cells. The selected cell is whichever index MainActivity.row_index holds,
 * so every adapter instance shares one highlight.
 */
public class MenuRecyclerViewAdapter extends RecyclerView.Adapter<MenuRecyclerViewAdapter.ViewHolder> {

    private List<String> mNames;
    private List<Integer> mIcons;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;

    // data is passed into the constructor
    MenuRecyclerViewAdapter(Context context, List<Integer> icons, List<String> names) {
        this.mInflater = LayoutInflater.from(context);
        this.mIcons = icons;
        this.mNames = names;
    }

    // inflates the cell layout from xml when needed
    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_menu_horizonal, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each cell
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        int icon = mIcons.get(position);
        String name = mNames.get(position);

        holder.myTextView.setText(name);
        holder.imageView.setImageResource(icon);
        holder.myTextView.setGravity(Gravity.CENTER_HORIZONTAL);

        // Holders are recycled, so both branches set the background and the text color. Otherwise
        // a reused cell would keep the highlight of a different row.
        if (MainActivity.row_index == position) {
            holder.itemView.setBackgroundColor(Color.parseColor("#C5DDB8"));
            holder.myTextView.setTextColor(Color.parseColor("#1A3808"));
        } else {
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
            holder.myTextView.setTextColor(Color.BLACK);
        }
    }

    // total number of cells
    @Override
    public int getItemCount() {
        return mNames.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView myTextView;
        ImageView imageView;

        ViewHolder(View itemView) {
            super(itemView);
            myTextView = itemView.findViewById(R.id.tvAnimalName);
            imageView = itemView.findViewById(R.id.image);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (mClickListener != null) {
                // The row index is stored before the rebind, so notifyDataSetChanged redraws the
                // clicked cell highlighted. Nothing is highlighted or dispatched while no listener
                // is set.
                MainActivity.row_index = getAdapterPosition();
                mClickListener.onItemClick(view, getAdapterPosition());
                notifyDataSetChanged();
            }
        }
    }

    // convenience method for getting data at click position
    public String getItem(int id) {
        return mNames.get(id);
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // parent activity will implement this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
