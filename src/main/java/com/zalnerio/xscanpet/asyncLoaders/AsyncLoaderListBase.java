package com.zalnerio.xscanpet.asyncLoaders;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.util.Log;

import java.util.List;

/**
 * A Loader that from a {@link Context} and concrete operation (getData)
 * will load a list of data (for example from external or internal storage)
 * asynchronously.
 * One method must be overriden (must be thread safe as it's invoked in the
 * background thread):
 *
 * 	protected List getData()
 *
 * 	and another is needed because of the Cursor Loader, and we need observers
 * for the datasource:
 *
 * 	protected abstract void registerObservers();
 * 	protected abstract void unregisterObservers();
 * 	protected abstract void releaseResources(List data);
 *
 *
 */

// The Loader that returns the List!
public abstract class AsyncLoaderListBase extends AsyncTaskLoader<List> {

    /**
     * Log tag shared by every subclass, so log lines do not say which concrete loader wrote them.
     */
    private static final String TAG = "com.zalnerio.AsyncLoaderBase";

    private static final boolean DEBUG = true;

    /**
     * Last list handed out by deliverResult; it is kept so onStartLoading can redeliver it without
     * a new load, and it is cleared on reset.
     */
    private List mData; // We hold a reference to the Loader's data here.

    private boolean mObserversRegistered;

    public AsyncLoaderListBase(Context ctx) {
        super(ctx);
    }

    /****************************************************/
    /** (1) A task that performs the asynchronous load **/
    /****************************************************/

    @Override
    public List loadInBackground() {

        // Runs on the loader's worker thread, so getData must not touch the UI.
        if (DEBUG)
            Log.i(TAG, "+++ loadInBackground() called! +++");


        return getData();

    }

    /*********************************************************************/
    /** (2) Deliver the results to the registered listener            **/
    /*********************************************************************/

    @Override
    public void deliverResult(List data) {
        // A result that finishes after a reset is released and dropped. A null result here is not
        // caught by this check and is still stored below.
        if (isReset()) {
            if (DEBUG)
                Log.w(TAG, "+++ Warning! An async query came in while the Loader was reset! +++");
            // The Loader has been reset; ignore the result and invalidate the data.
            if (data != null) {
                releaseResources(data);
                return;
            }
        }



        // Hold a reference to the old data so it doesn't get garbage collected.
        // We must protect it until the new data has been delivered.
        List oldData = mData;

        // Swap before delivering, so a later onStartLoading sees the newest list even if the
        // loader is stopped now.
        mData = data;

        // While stopped, the result is only cached; it is handed out on the next start.
        if (isStarted()) {
            if (DEBUG)
                Log.i(TAG, "+++ Delivering results to the LoaderManager for"
                        + " the ListFragment to display! +++");
            // If the Loader is in a started state, deliver the results to the
            // client. The superclass method does this for us.
            super.deliverResult(data);
        }

        // Invalidate the old data as we don't need it any more.
        if (oldData != null && oldData != data) {
            if (DEBUG)
                Log.i(TAG, "+++ Releasing any old data associated with this Loader. +++");
            // Released only after the new list has been delivered. The identity check stops a
            // redelivered mData from being released while it is still in use.
            releaseResources(oldData);
        }
    }

    /**********************************************************/
    /** (3) Implement the Loader’s state-dependent behavior **/
    /**********************************************************/

    @Override
    protected void onStartLoading() {
        if (DEBUG)
            Log.i(TAG, "+++ onStartLoading() called! +++");

        // Cached data is shown at once; a reload may still follow below if content changed.
        if (mData != null) {
            if (DEBUG)
                Log.i(TAG, "+++ Delivering previously loaded data to the client...");
            // Deliver any previously loaded data immediately.
            deliverResult(mData);
        }

        // Begin monitoring the underlying data source.
        if (!mObserversRegistered) {
            registerObservers();
            mObserversRegistered = true;
        }

        // takeContentChanged also clears the flag, so each recorded change triggers only one
        // reload.
        if (takeContentChanged()) {
            // When the observer detects a change, it should call onContentChanged()
            // on the Loader, which will cause the next call to takeContentChanged()
            // to return true. If this is ever the case (or if the current data is
            // null), we force a new load.
            if (DEBUG)
                Log.i(TAG, "+++ A content change has been detected... so force load! +++");
            forceLoad();
        } else if (mData == null) {
            // If the current data is null... then we should make it non-null! :)
            if (DEBUG)
                Log.i(TAG, "+++ The current data is data is null... so force load! +++");
            // Data is loaded on the first start, or again after a reset cleared mData.
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        if (DEBUG)
            Log.i(TAG, "+++ onStopLoading() called! +++");

        // The Loader is in a stopped state, so we should attempt to cancel the
        // current load (if there is one).
        cancelLoad();

        // Note that we leave the observer as is. Loaders in a stopped state
        // should still monitor the data source for changes so that the Loader
        // will know to force a new load if it is ever started again.
    }

    @Override
    protected void onReset() {
        // Stopping first cancels any running load before mData is released.
        if (DEBUG)
            Log.i(TAG, "+++ onReset() called! +++");

        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with 'mData'.
        if (mData != null) {
            releaseResources(mData);
            mData = null;
        }

        // The Loader is being reset, so we should stop monitoring for changes.
        unregisterObservers();
        mObserversRegistered = false;
    }

    @Override
    public void onCanceled(List data) {
        if (DEBUG)
            Log.i(TAG, "+++ onCanceled() called! +++");

        // Attempt to cancel the current asynchronous load.
        super.onCanceled(data);

        // The load has been canceled, so we should release the resources
        // associated with 'data'.
        releaseResources(data);
    }

    @Override
    public void forceLoad() {
        if (DEBUG)
            Log.i(TAG, "+++ forceLoad() called! +++");

        super.forceLoad();
    }

    /********************/
    /** Abstract methods **/
    /*******************/

    protected abstract List getData();

    protected abstract void registerObservers();
    protected abstract void unregisterObservers();
    /**
     * Called on results that are replaced, cancelled or dropped after a reset; subclasses free
     * anything tied to the list here.
     */
    protected abstract void releaseResources(List al);

}
