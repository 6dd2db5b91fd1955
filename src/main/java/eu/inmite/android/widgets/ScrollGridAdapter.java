/*
 * Base adapter for a two-dimensional scrolling grid: subclasses describe each position with a
 * CellInfo and build and bind its view, while this class reuses views, supplies default numeric
 * header cells, numbers infos with internal ids and relays data-change events to registered
 * observers. The package-private getCellInfoInternal and getHeaderCellInfoInternal wrap the
 * subclass or default factory and give each info still lacking an id the next value of one counter
 * shared by cells and headers.
 */
package eu.inmite.android.widgets;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class ScrollGridAdapter {

    public static int HEADER_COMMON_TYPE = -1;
    public static int HEADER_COLUMN_TYPE = -2;
    public static int HEADER_ROW_TYPE = -3;

    /**
     * Header cells mark their axis with Integer.MIN_VALUE: a MIN_VALUE xPos is a column header
     * indexed by yPos, and a MIN_VALUE yPos is a row header indexed by xPos.
     */
    public class HeaderCellInfo extends CellInfo {

        public HeaderCellInfo(int xPos, int yPos) {
            super(xPos, yPos);
        }

        public int getHeaderIndex() {
            // If both positions are MIN_VALUE the column case wins and MIN_VALUE is returned; if
            // neither is, MIN_VALUE also comes back.
            return isHeaderColum() ? yPos : isHeaderRow() ? xPos : Integer.MIN_VALUE;
        }

        public boolean isHeaderColum() {
            return xPos == Integer.MIN_VALUE;
        }

        public boolean isHeaderRow() {
            return yPos == Integer.MIN_VALUE;
        }
    }

    public class CellInfo {
        /**
         * MIN_VALUE means no id yet; the internal getters assign one.
         */
        public int id = Integer.MIN_VALUE;

        public CellInfo(int xPos, int yPos) {
            this.xPos = xPos;
            this.yPos = yPos;
        }

        public int xPos;
        public int yPos;
        /**
         * x and y default to -1 and width and height to 1; this class never changes them.
         */
        public int x = -1;
        public int y = -1;
        public int width = 1;
        public int height = 1;
        public int type = 0;
        public int epgId;
        public View viewReference;
        public long startTimestamp = 0;
    }

    private final Context mContext;

    private final DataSetObservable mDataSetObservable = new DataSetObservable();

    /**
     * Increments once per id assigned and is shared by cell and header infos.
     */
    private int internalIdCounter = 0;

    public ScrollGridAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * A fresh view is created only when convertView is null; binding runs on every call, so
     * bindView must fully reset a recycled view.
     */
    public View getCellView(CellInfo cellInfo, View convertView, ViewGroup parent) {
        View v;
        if (convertView == null) {
            v = newView(cellInfo, mContext, parent);
        } else {
            v = convertView;
        }
        bindView(cellInfo, v, mContext);
        return v;
    }

    public View getHeaderView(HeaderCellInfo cellInfo, View convertView, ViewGroup parent) {
        View v;
        if (convertView == null) {
            v = newHeaderView(cellInfo, mContext, parent);
        } else {
            v = convertView;
        }
        bindHeaderView(cellInfo, v, mContext);
        return v;
    }

    /**
     * Returns null for any type other than HEADER_COMMON_TYPE, so subclasses that use other header
     * types must override this.
     */
    public View newHeaderView(HeaderCellInfo cellInfo, Context context, ViewGroup parent) {
        View view = null;
        if (cellInfo.type == HEADER_COMMON_TYPE) {
            TextView headerView = new TextView(context);
            headerView.setGravity(Gravity.CENTER);
            view = headerView;
        }
        return view;
    }

    public void bindHeaderView(HeaderCellInfo cellInfo, View view, Context context) {
        if (cellInfo.type == HEADER_COMMON_TYPE) {
            // Shows yPos when xPos is -1 or marks a column header, otherwise xPos, as the header text.
            if (cellInfo.xPos == -1 || cellInfo.isHeaderColum()) {
                ((TextView) view).setText(cellInfo.yPos + "");
            } else {
                ((TextView) view).setText(cellInfo.xPos + "");
            }
        }
    }

    public abstract int getRowsCount(int type);

    public abstract int getColumnsCount(int type);

    public abstract View newView(CellInfo cellInfo, Context context, ViewGroup parent);

    public abstract void bindView(CellInfo cellInfo, View view, Context context);

    public abstract int getOrientation();

    public abstract CellInfo getCellInfo(int xPosition, int yPosition);

    /**
     * The default gives every header HEADER_COMMON_TYPE, which the default header view methods
     * render as a centered number.
     */
    public HeaderCellInfo getHeaderCellInfo(int xPosition, int yPosition) {
        HeaderCellInfo cellInfo = new ScrollGridAdapter.HeaderCellInfo(xPosition, yPosition);
        cellInfo.type = HEADER_COMMON_TYPE;
        return cellInfo;
    }

    public int getCellViewType(CellInfo cellInfo) {
        return cellInfo.type;
    }

    public Context getContext() {
        return mContext;
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.registerObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.unregisterObserver(observer);
    }

    public void notifyDataSetChanged() {
        mDataSetObservable.notifyChanged();
    }

    public void gridResetCallback() {
    }

    CellInfo getCellInfoInternal(int xPosition, int yPosition) {
        CellInfo cellInfo = getCellInfo(xPosition, yPosition);
        // An id already set, by the subclass or by an earlier call on the same object, is kept.
        if (cellInfo != null && cellInfo.id == Integer.MIN_VALUE) {
            cellInfo.id = internalIdCounter++;
        }
        return cellInfo;
    }

    HeaderCellInfo getHeaderCellInfoInternal(int xPosition, int yPosition) {
        HeaderCellInfo cellInfo = getHeaderCellInfo(xPosition, yPosition);
        if (cellInfo != null) {
            // Positions are reset to the requested ones even if an overriding factory changed
            // them.
            cellInfo.xPos = xPosition;
            cellInfo.yPos = yPosition;
            if (cellInfo.id == Integer.MIN_VALUE) {
                cellInfo.id = internalIdCounter++;
            }
        }
        return cellInfo;
    }

}
