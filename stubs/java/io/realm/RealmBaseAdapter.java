// Stand-in for RealmBaseAdapter of realm-android-adapters 1.x (io.realm): a ListView adapter over an
// OrderedRealmCollection.
package io.realm;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

public abstract class RealmBaseAdapter<T extends RealmObject> extends BaseAdapter {

    protected final LayoutInflater inflater;
    protected final Context context;
    protected OrderedRealmCollection<T> adapterData;

    /**
     * No change listener is registered on the data, unlike the library adapter, so the list
     * refreshes only through updateData.
     */
    public RealmBaseAdapter(Context context, OrderedRealmCollection<T> data) {
        if (context == null) throw new IllegalArgumentException("Context can not be null");
        this.context = context;
        this.adapterData = data;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return adapterData == null ? 0 : adapterData.size();
    }

    @Override
    public T getItem(int position) {
        return adapterData == null ? null : adapterData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void updateData(OrderedRealmCollection<T> data) {
        this.adapterData = data;
        notifyDataSetChanged();
    }
}
