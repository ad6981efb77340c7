/*
 * Shows saved trips as rows in a RecyclerView, each row giving travel time, distance, top speed
 * and average speed, with a thumbnail. onBindViewHolder reads one MyItem, formats its speed and
 * distance through showSpeed and showDistance in the unit chosen at construction, and picks the
 * thumbnail from the first check-in photo or else the first point of the encoded route. The theme
 * flag colours every row the same way through setTheme. Row taps, delete and share are passed to
 * the OnItemClickedListener set with setOnItemClickedListener, each with the record's id.
 */
package com.melnovio.meter.pro.speedcounter.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.PolyUtil;
import com.melnovio.meter.pro.speedcounter.R;
import com.melnovio.meter.pro.speedcounter.model.CheckInPhoto;
import com.melnovio.meter.pro.speedcounter.model.MyItem;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryHolder> {

    private List<MyItem> items;
    private Context context;
    /**
     * When true, setTheme applies the dark drawables with toolbarTextColor text; when false, the
     * light drawables with white text. It is fixed for the adapter's lifetime and applied again on
     * every bind.
     */
    private boolean theme;
    /**
     * True means metric output (km/h, km) and false means mph and miles; it is read once in the
     * constructor, so a later change to the preference only shows in a new adapter.
     */
    private boolean unit;
    private static final String TAG = HistoryAdapter.class.getSimpleName();
    private List<Integer> listId;
    private OnItemClickedListener listener;

    public interface OnItemClickedListener {

        void onDeleteData(int id);

        void onItemClicked(int id);

        void shareData(int id);
    }

    /**
     * The list is kept by reference, not copied, so changes to it reach the screen only after the
     * caller notifies the adapter.
     */
    public HistoryAdapter(Context context, List<MyItem> items, boolean theme) {
        this.context = context;
        this.items = items;
        this.theme = theme;
        this.listId = new ArrayList<>();
        // The "unit" key in the "speed" preferences defaults to true, so a fresh install shows
        // kilometres.
        this.unit = context.getSharedPreferences("speed", Context.MODE_PRIVATE).getBoolean("unit", true);
    }

    @NonNull
    @Override
    public HistoryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View item = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_history, parent, false);
        return new HistoryHolder(item);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull final HistoryHolder holder, int position) {
        // The item is final because the three click listeners below capture it and report its id
        // when tapped, not its position.
        final MyItem item = items.get(position);
        setTheme(holder, theme);
        String time = item.getTimeTravel();
        String distance = showDistance(item.getDistance());
        String max = showSpeed(item.getMaxSpeed());
        String avg = showSpeed(item.getAvgSpeed());
        holder.time.setText(time);
        holder.distance.setText(distance);
        holder.max.setText(max);
        holder.avg.setText(avg);
        // The photo list is stored as JSON text, so "[]" marks a trip with no check-in photos;
        // only a non-empty list is parsed by getFirstPic, which reads element 0.
        if (!item.getListPic().equals("[]")) {
            Log.d(TAG, "onBindViewHolder: " + item.getListPic());
            Uri uri = Uri.parse(getFirstPic(item.getListPic()));
            Picasso.get()
                    .load(uri)
                    .resize(200, 150)
                    .into(holder.img);
        } else if (!item.getPolyLine().equals("")) {
            LatLng latLng = getFirstLatlng(item.getPolyLine());
            // The static map is centred on the route's first point at zoom 15; the 400x300 image
            // is then scaled by Picasso to 200x150 to fit the row.
            String url = "http://maps.google.com/maps/api/staticmap?center=" + latLng.latitude + "," + latLng.longitude + "&zoom=15&size=400x300&sensor=false";
            Picasso.get()
                    .load(url)
                    .resize(200, 150)
                    .into(holder.img);
        }
        // All three callbacks receive the stored record id. The listener must be set before any
        // row is tapped.
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClicked(item.getId());
            }
        });
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDeleteData(item.getId());
            }
        });
        holder.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.shareData(item.getId());
            }
        });
    }

        /**
         * Parses the stored JSON array of CheckInPhoto with Gson and returns the URI string of the
         * first photo; the caller must have ruled out an empty list.
         */
        private String getFirstPic (String listPic){
            Gson gson = new Gson();
            Type photoType = new TypeToken<List<CheckInPhoto>>() {
            }.getType();
            List<CheckInPhoto> list = gson.fromJson(listPic, photoType);
            return list.get(0).getStrUri();
        }

        /**
         * Decodes the route from the encoded-polyline string via PolyUtil and returns its first
         * point, which must exist.
         */
        private LatLng getFirstLatlng (String polyLine){
            List<LatLng> list = PolyUtil.decode(polyLine);
            return list.get(0);
        }

        /**
         * Takes a speed in km/h as text and formats it to two decimals in Locale.US, so the
         * decimal mark is always a dot. For example "12.345" gives "12.35km/h" in metric; "100" in
         * imperial becomes 100 * 0.62 = 62.00, shown as "62.00mph".
         */
        private String showSpeed (String speed){
            double num = Double.parseDouble(speed);
            Log.d(TAG, "showDisNSpeed: " + num);
            Formatter formatter = new Formatter(new StringBuilder());
            if (unit) {
                formatter.format(Locale.US, "%.2f", num);
                return formatter.toString().replace(' ', '0') + "km/h";
            } else {
                // km/h to mph
                double mph = num * 0.62f;
                formatter.format(Locale.US, "%.2f", mph);
                return formatter.toString().replace(' ', '0') + "mph";
            }
        }

        /**
         * Same scheme as showSpeed for distance in km: "3.5" gives "3.50km", or 3.5 * 0.62 = 2.17
         * shown as "2.17mile" when imperial.
         */
        private String showDistance (String distance){
            double num = Double.parseDouble(distance);
            Log.d(TAG, "showDistance 1: " + num);
            Formatter formatter = new Formatter(new StringBuilder());
            Log.d(TAG, "showDisNSpeed: " + distance);
            if (unit) {
                formatter.format(Locale.US, "%.2f", num);
                String str = formatter.toString().replace(' ', '0');
                Log.d(TAG, "showDistance: " + str);
                return str + "km";
            } else {
                // km to miles
                double miles = num * 0.62f;
                formatter.format(Locale.US, "%.2f", miles);
                return formatter.toString().replace(' ', '0') + "mile";
            }
        }

        public List<Integer> getListId () {
            return listId;
        }

        /**
         * Holds the row's views, looked up once per holder: the four title labels are changed only
         * by setTheme, and the value fields are filled in onBindViewHolder.
         */
        class HistoryHolder extends RecyclerView.ViewHolder {
            private ImageView img;
            private TextView time;
            private TextView distance;
            private TextView max;
            private TextView avg;
            private ImageView share;
            private RelativeLayout layout;
            private ImageView delete;

            private TextView tTime;
            private TextView tDistance;
            private TextView tMax;
            private TextView tAvg;


            public HistoryHolder(@NonNull View itemView) {
                super(itemView);
                tTime = itemView.findViewById(R.id.title_time);
                tDistance = itemView.findViewById(R.id.title_distance);
                tMax = itemView.findViewById(R.id.title_max);
                tAvg = itemView.findViewById(R.id.title_avg);
                img = itemView.findViewById(R.id.img);
                time = itemView.findViewById(R.id.time);
                distance = itemView.findViewById(R.id.distance);
                max = itemView.findViewById(R.id.max);
                avg = itemView.findViewById(R.id.avg);
                share = itemView.findViewById(R.id.share);
                layout = itemView.findViewById(R.id.item_bg);
                delete = itemView.findViewById(R.id.delete);
                // Holders are not recycled, so a row that loads no thumbnail never shows a picture
                // left over from another trip.
                setIsRecyclable(false);
            }
        }

        /**
         * Recolours every label and value and swaps the delete, share and background drawables, so
         * each bind leaves the row fully themed whatever it held before.
         */
        public void setTheme (HistoryHolder holder,boolean theme){
            if (theme) {
                holder.tTime.setTextColor(context.getResources().getColor(R.color.toolbarTextColor));
                holder.tDistance.setTextColor(context.getResources().getColor(R.color.toolbarTextColor));
                holder.tMax.setTextColor(context.getResources().getColor(R.color.toolbarTextColor));
                holder.tAvg.setTextColor(context.getResources().getColor(R.color.toolbarTextColor));

                holder.time.setTextColor(context.getResources().getColor(R.color.toolbarTextColor));
                holder.distance.setTextColor(context.getResources().getColor(R.color.toolbarTextColor));
                holder.max.setTextColor(context.getResources().getColor(R.color.toolbarTextColor));
                holder.avg.setTextColor(context.getResources().getColor(R.color.toolbarTextColor));
                holder.delete.setImageResource(R.drawable.btn_delete_dark);
                holder.share.setImageResource(R.drawable.btn_share_dark);
                holder.layout.setBackgroundResource(R.drawable.background_dark);
            } else {
                holder.tTime.setTextColor(context.getResources().getColor(R.color.colorWhite));
                holder.tDistance.setTextColor(context.getResources().getColor(R.color.colorWhite));
                holder.tMax.setTextColor(context.getResources().getColor(R.color.colorWhite));
                holder.tAvg.setTextColor(context.getResources().getColor(R.color.colorWhite));

                holder.time.setTextColor(context.getResources().getColor(R.color.colorWhite));
                holder.distance.setTextColor(context.getResources().getColor(R.color.colorWhite));
                holder.max.setTextColor(context.getResources().getColor(R.color.colorWhite));
                holder.avg.setTextColor(context.getResources().getColor(R.color.colorWhite));
                holder.delete.setImageResource(R.drawable.btn_delete_light);
                holder.share.setImageResource(R.drawable.btn_share_light);
                holder.layout.setBackgroundResource(R.drawable.background_light);
            }

        }

        /**
         * Replaces any earlier listener; the clicks read the field when they fire, so rows bound
         * earlier also use the new one.
         */
        public void setOnItemClickedListener (final OnItemClickedListener listener){
            this.listener = listener;
        }

        @Override
        public int getItemCount () {
            // The row count follows the list given to the constructor.
            return items.size();
        }

    }
