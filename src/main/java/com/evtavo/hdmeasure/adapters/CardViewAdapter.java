/*
 * Shows a fixed list of chart cards in a RecyclerView, using each card code as both the item and
 * its view type. onCreateViewHolder inflates the layout for a code, hands its title, charts and
 * menu to the matching Card and stores that Card by code. onBindViewHolder does nothing, since
 * each Card fills its own views. refresh() walks the stored Cards, so it reaches only cards whose
 * holder has been created.
 */
package com.evtavo.hdmeasure.adapters;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.evtavo.hdmeasure.R;
import com.evtavo.hdmeasure.cards.BarConnectionTimeSplitCard;
import com.evtavo.hdmeasure.cards.BarSignalCard;
import com.evtavo.hdmeasure.cards.BarThroughputCard;
import com.evtavo.hdmeasure.cards.LineBatteryCard;
import com.evtavo.hdmeasure.cards.LineConnectivityChartCard;
import com.evtavo.hdmeasure.cards.LineLoadCard;
import com.evtavo.hdmeasure.cards.LineSignalTimeCard;
import com.evtavo.hdmeasure.cards.MapCard;
import com.evtavo.hdmeasure.cards.PieBearerCard;
import com.evtavo.hdmeasure.cards.PieConnectionTimeCard;
import com.evtavo.hdmeasure.cards.PieDataUsageCard;
import com.evtavo.hdmeasure.cards.PieDeviceDataUsageCard;
import com.evtavo.hdmeasure.cards.PieRadioBearerCard;
import com.evtavo.hdmeasure.cards.types.Card;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.google.android.gms.maps.SupportMapFragment;

/**
 * The usage screen's cards, in the order of the card codes given (CardsFragment). Codes: 0
 * throughput, 1 app data usage, 2 network type, 3 connection time by network, 4 signal over time,
 * 5 device data usage, 6 results map, 7 connection time, 8 signal strength, 9 connection type,
 * 10 connection time over time, 11 battery, 12 CPU load. Each card is built once with its view,
 * which is kept (one view type per card), and refresh() reloads every card built.
 */
public class CardViewAdapter extends RecyclerView.Adapter<CardViewAdapter.CardHolder> {
    /**
     * Inflates every card layout, is handed to each Card, and supplies the FragmentManager the map
     * card is looked up in.
     */
    private final FragmentActivity activity;
    /**
     * Indexed by adapter position, holding card codes: {6, 0, 8} shows the map, then throughput,
     * then signal strength.
     */
    private final int[] positions;
    /**
     * Keyed by card code, not position; a second holder built for the same code replaces the Card
     * stored for it.
     */
    private final SparseArray<Card> cards = new SparseArray<>();

    public CardViewAdapter(FragmentActivity activity, RecyclerView recyclerView, int[] positions) {
        this.activity = activity;
        this.positions = positions;
        // Every card's view stays built, so no card is rebuilt while scrolling.
        recyclerView.setItemViewCacheSize(positions.length);
    }

    /** Views every card has: its title and its menu button. */
    public static class CardHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final View periodMenu;

        /**
         * Every card layout is expected to carry the cardTitle and cardMenu ids; findViewById
         * gives null for an id the layout lacks.
         */
        CardHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.cardTitle);
            periodMenu = view.findViewById(R.id.cardMenu);
        }
    }

    /** The signal strength card: one bar chart per network generation. */
    public static class SignalViewHolder extends CardHolder {
        /**
         * Filled from card_bars' four chart slots, in order from cardChart to cardChart4.
         */
        public final BarChart chart2g, chart3g, chart4g, chart5g;

        SignalViewHolder(View view) {
            super(view);
            chart2g = view.findViewById(R.id.cardChart);
            chart3g = view.findViewById(R.id.cardChart2);
            chart4g = view.findViewById(R.id.cardChart3);
            chart5g = view.findViewById(R.id.cardChart4);
        }
    }

    /** The connection time card: its line chart and statistics. */
    public static class ConnectivityTimeHolder extends CardHolder {
        public final LineChart chartView;
        public final TextView titleText, stdDevText, meanText, maxText, minText, pct95Text;
        public final View periodView;

        ConnectivityTimeHolder(View view) {
            super(view);
            chartView = view.findViewById(R.id.cardChart);
            // titleText and periodView are the same views as titleView and periodMenu, not
            // separate lookups.
            titleText = titleView;
            periodView = periodMenu;
            meanText = view.findViewById(R.id.statMean);
            stdDevText = view.findViewById(R.id.statStdDev);
            maxText = view.findViewById(R.id.statMax);
            minText = view.findViewById(R.id.statMin);
            pct95Text = view.findViewById(R.id.statPct95);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the code as the view type keeps each card's view in its own pool, so
        // RecyclerView never reuses one card's view at another card's position.
        return positions[position];
    }

    @Override
    public int getItemCount() {
        return positions.length;
    }

    @NonNull
    @Override
    public CardHolder onCreateViewHolder(@NonNull ViewGroup parent, int code) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Codes 1, 2, 5, 7 and 9, and any code not listed, share the default pie branch.
        switch (code) {
            case 0: {
                CardHolder holder = new CardHolder(inflater.inflate(R.layout.card_bars, parent, false));
                // Throughput uses only the first two of card_bars' four charts; the other two are
                // GONE so they take no space.
                holder.itemView.findViewById(R.id.cardChart3).setVisibility(View.GONE);
                holder.itemView.findViewById(R.id.cardChart4).setVisibility(View.GONE);
                ((TextView) holder.periodMenu).setText(R.string.data_type_menu);
                cards.put(code, new BarThroughputCard(activity, holder.titleView, (BarChart) holder.itemView.findViewById(R.id.cardChart),
                        (BarChart) holder.itemView.findViewById(R.id.cardChart2), holder.periodMenu));
                return holder;
            }
            case 3: {
                CardHolder holder = new CardHolder(inflater.inflate(R.layout.card_bar, parent, false));
                cards.put(code, new BarConnectionTimeSplitCard(activity, holder.titleView, (BarChart) holder.itemView.findViewById(R.id.cardChart), holder.periodMenu));
                return holder;
            }
            case 4:
            case 11:
            case 12: {
                CardHolder holder = new CardHolder(inflater.inflate(R.layout.card_line, parent, false));
                LineChart chart = holder.itemView.findViewById(R.id.cardChart);
                // 4 gives the signal-over-time card, 11 the battery card, and the remaining code
                // here, 12, the load card.
                cards.put(code, code == 4 ? new LineSignalTimeCard(activity, holder.titleView, chart, holder.periodMenu)
                        : code == 11 ? new LineBatteryCard(activity, holder.titleView, chart, holder.periodMenu)
                        : new LineLoadCard(activity, holder.titleView, chart, holder.periodMenu));
                return holder;
            }
            case 6: {
                CardHolder holder = new CardHolder(inflater.inflate(R.layout.card_map, parent, false));
                // The map fragment is sought in the activity's FragmentManager, not in
                // holder.itemView, so it is found only when that manager holds a fragment with the
                // cardMap id.
                SupportMapFragment map = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.cardMap);
                cards.put(code, new MapCard(activity, holder.titleView, map, holder.periodMenu));
                return holder;
            }
            case 8: {
                // The signal card takes the whole holder, since it needs all four charts rather
                // than a single one.
                SignalViewHolder holder = new SignalViewHolder(inflater.inflate(R.layout.card_bars, parent, false));
                cards.put(code, new BarSignalCard(activity, holder));
                return holder;
            }
            case 10: {
                ConnectivityTimeHolder holder = new ConnectivityTimeHolder(inflater.inflate(R.layout.card_connectivity, parent, false));
                cards.put(code, new LineConnectivityChartCard(activity, holder));
                return holder;
            }
            default: {
                CardHolder holder = new CardHolder(inflater.inflate(R.layout.card_pie, parent, false));
                PieChart chart = holder.itemView.findViewById(R.id.cardChart);
                // E.g. code 7 gives PieConnectionTimeCard; code 9, or any code the switch doesn't
                // list, gives PieBearerCard.
                cards.put(code, code == 1 ? new PieDataUsageCard(activity, holder.titleView, chart, holder.periodMenu)
                        : code == 2 ? new PieRadioBearerCard(activity, holder.titleView, chart, holder.periodMenu)
                        : code == 5 ? new PieDeviceDataUsageCard(activity, holder.titleView, chart, holder.periodMenu)
                        : code == 7 ? new PieConnectionTimeCard(activity, holder.titleView, chart, holder.periodMenu)
                        : new PieBearerCard(activity, holder.titleView, chart, holder.periodMenu));
                return holder;
            }
        }
    }

    /** A card fills its own views when it is built and on refresh. */
    @Override
    public void onBindViewHolder(@NonNull CardHolder holder, int position) {
    }

    /** Reloads every card built. */
    public void refresh() {
        // Walks the SparseArray by index in code order; its size counts only cards built so far,
        // which can be fewer than positions.length.
        for (int i = 0; i < cards.size(); i++) {
            cards.valueAt(i).refresh();
        }
    }
}
