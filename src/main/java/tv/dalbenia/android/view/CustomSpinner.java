/*
 * A TextView that opens a SpinnerQuickAction popup when clicked, built fresh from the item list
 * plus an optional link entry. The selected item is listed first and the rest follow in list
 * order. The link comes last with type 0, while list items have type 1. Choosing a type 1 entry
 * stores its list index as the selection and shows its title. Every choice is also reported to
 * ItemClickListener with its action id and type.
 */
package tv.dalbenia.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import net.londatiga.android.ActionItem;
import net.londatiga.android.SpinnerQuickAction;

public class CustomSpinner extends TextView implements View.OnClickListener{


    /**
     * Title of the extra popup entry added after the items; null leaves it out.
     */
    private String mLink;
    /**
     * Index into mData; setSelection stores any value without checking it.
     */
    private int mSelection = 0;

    private List<String> mData;
    private ItemClickListener mItemClickListener;

    @Override
    public void onClick(View v){
        SpinnerQuickAction quickAction = new SpinnerQuickAction(this.getContext());

        // Counts list positions, so each item's action id is its index in mData and the link takes
        // the index after the last item.
        int index = 0;
        if(mData != null && mData.size() > 0){
            // setSelection does not check the range, so an out-of-range selection lists all items
            // in list order without a selected item first.
            boolean hasSelection = mSelection >= 0 && mSelection < mData.size();
            if (hasSelection) {
                ActionItem mainItem = new ActionItem();
                mainItem.setTitle(mData.get(mSelection));
                mainItem.setActionId(mSelection);
                mainItem.setType(1);
                quickAction.addActionItem(mainItem);
            }

            for(String item : mData){
                // Skip selected one
                if (!hasSelection || !item.equals(mData.get(mSelection))){
                    ActionItem actionItem = new ActionItem();
                    actionItem.setTitle(item);
                    actionItem.setActionId(index);
                    actionItem.setType(1);
                    quickAction.addActionItem(actionItem);
                }
                index++;
            }
        }
        if(mLink != null){
            ActionItem actionItem = new ActionItem();
            actionItem.setTitle(mLink);
            // With 3 items the link gets action id 3; with no items it gets 0.
            actionItem.setActionId(index);
            actionItem.setType(0);
            quickAction.addActionItem(actionItem);
        }

        quickAction.setOnActionItemClickListener(new SpinnerQuickAction.OnActionItemClickListener()
        {
            @Override
            public void onItemClick(SpinnerQuickAction source, int pos, ActionItem actionItem_param)
            {
                // Only type 1 entries change the selection, so choosing the link leaves the shown
                // text and mSelection unchanged.
                if(actionItem_param != null && actionItem_param.getType() == 1){
                    mSelection = actionItem_param.getActionId();
                    CustomSpinner.this.setText(actionItem_param.getTitle());
                }
                if(mItemClickListener != null){
                    mItemClickListener.onItemClick(actionItem_param.getActionId(), actionItem_param.getType());
                }
            }
        });

        quickAction.show(this);
    }



    public interface ItemClickListener {
        void onItemClick(int position, int type);
    }

    public CustomSpinner(Context context){
        super(context);
        initView(context);
    }

    public CustomSpinner(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initView(context);
    }

    public CustomSpinner(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        this.setOnClickListener(this);
    }

    public void setSelection(int position) {
        mSelection = position;

        // The text changes only for an index below the list size; otherwise just the stored
        // position changes.
        if(mData != null && mData.size() > position) {
            this.setText(mData.get(position));
        }
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    public void setItems(List<String> data) {
        // The list is kept by reference and read again on each click, so later changes to it show
        // up in the next popup.
        mData = data;
    }

    public void setLink(String link){
        mLink = link;
    }

    public int getSelectedItemPosition(){
        return mSelection;
    }

    public String  getSelectedItem(){
        // Returns null when there is no list or the selection index is at or past its end.
        return (mData != null && mData.size() > mSelection) ? mData.get(mSelection) : null;
    }
}
