/*
 * Shows a list of Transaction objects in a RecyclerView. onCreateViewHolder inflates a row, and
 * its view holder finds the row's twelve TextViews once. onBindViewHolder then fills them with
 * labelled values from the transaction at that position. The constructor stores the caller's list
 * itself, so getItemCount and binding read whatever that list holds. After the caller changes the
 * list, the RecyclerView needs a notify call to redraw.
 */
package com.jalvitra.okamua.okamuaandroidapp.ui.home;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvitra.okamua.common.core.Transaction;
import com.jalvitra.okamua.okamuaandroidapp.R;

import java.util.List;

public class TransactionListAdapter extends RecyclerView.Adapter<TransactionListAdapter.TransactionListViewHolder> {

    /**
     * The constructor replaces this null. getItemCount calls size() on it, so a non-null list must
     * be passed in.
     */
    private List<Transaction> transactionList = null;

    public TransactionListAdapter(List<Transaction> transactionList){
        this.transactionList = transactionList;
    }

    @Override
    public TransactionListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent applies its layout params. attachToRoot is false because RecyclerView
        // attaches the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rv_transaction_list_row, parent, false);
        return new TransactionListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TransactionListViewHolder holder, int position) {

        // position is always below getItemCount, so this index is in range for the current list.
        Transaction transaction = transactionList.get(position);

        // The number is the adapter position, which starts at zero, so the first row reads
        // "Number:0".
        holder.tv_transaction_list_number.setText("Number:"  + position);
        holder.tv_transaction_list_sender.setText("SENDER:"  + transaction.getSenderAccount());
        holder.tv_transaction_list_receiver.setText("RECEIVER:"  + transaction.getReceiverAccount());
        // Values are joined by string concatenation, so a null field appears as the text "null",
        // for example "AMOUNT:null".
        holder.tv_transaction_list_coin_amount.setText("AMOUNT:"  + transaction.getAmountToSend());
        holder.tv_transaction_list_transaction_type.setText("TYPE:" + transaction.getType());
        holder.tv_transaction_list_coin_name.setText("Coin Name:" + transaction.getCoinName());
        holder.tv_transaction_list_fee.setText("Fee:" + transaction.getFeeCoin());
        holder.tv_transaction_list_generated_coin_cnt.setText("Generated Max Coin:" + transaction.getGeneratedMaxCoinCount());

        holder.tv_transaction_list_msg.setText("Message:" + transaction.getMessage());
        holder.tv_transaction_list_state.setText("State:" + transaction.getMessage());

        // Dates are shown in their own toString form, without any formatting.
        holder.tv_transaction_list_sent_date.setText("Sent:" +  transaction.getSendDate());
        holder.tv_transaction_list_complete_date.setText("Completed:" + transaction.getSendDate());

    }

    @Override
    public int getItemCount() {
        // The row count follows the list's current size.
        return transactionList.size();
    }


    /**
     * Caches the row's views so binding does not search the view tree on each reuse.
     */
    public class TransactionListViewHolder extends RecyclerView.ViewHolder{

        private TextView tv_transaction_list_number;
        private TextView tv_transaction_list_sender;
        private TextView tv_transaction_list_receiver;
        private TextView tv_transaction_list_coin_amount;
        private TextView tv_transaction_list_transaction_type;
        private TextView tv_transaction_list_coin_name;
        private TextView tv_transaction_list_fee;
        private TextView tv_transaction_list_generated_coin_cnt;
        private TextView tv_transaction_list_sent_date;
        private TextView tv_transaction_list_complete_date;
        private TextView tv_transaction_list_msg;
        private TextView tv_transaction_list_state;

        /**
         * Each lookup runs once per inflated row. Every id must exist in rv_transaction_list_row,
         * or the field stays null and binding fails.
         */
        public TransactionListViewHolder(View view){
            super(view);

            tv_transaction_list_number = view.findViewById(R.id.tv_transaction_list_number);
            tv_transaction_list_sender = view.findViewById(R.id.tv_transaction_list_sender);
            tv_transaction_list_receiver = view.findViewById(R.id.tv_transaction_list_receiver);
            tv_transaction_list_coin_amount = view.findViewById(R.id.tv_transaction_list_coin_amount);
            tv_transaction_list_transaction_type = view.findViewById(R.id.tv_transaction_list_transaction_type);
            tv_transaction_list_coin_name = view.findViewById(R.id.tv_transaction_list_coin_name);
            tv_transaction_list_fee = view.findViewById(R.id.tv_transaction_list_fee);
            tv_transaction_list_generated_coin_cnt = view.findViewById(R.id.tv_transaction_list_generated_coin_cnt);

            tv_transaction_list_sent_date = view.findViewById(R.id.tv_transaction_list_sent_date);
            tv_transaction_list_complete_date = view.findViewById(R.id.tv_transaction_list_complete_date);
            tv_transaction_list_msg = view.findViewById(R.id.tv_transaction_list_msg);
            tv_transaction_list_state = view.findViewById(R.id.tv_transaction_list_state);

        }

    }

}
