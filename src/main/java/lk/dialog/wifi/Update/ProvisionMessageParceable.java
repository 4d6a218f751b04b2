package lk.dialog.wifi.Update;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Defines a parceable type that can be passed on as extra with the intent.
 */
public class ProvisionMessageParceable implements Parcelable
{
    private ProvisionManager.ProvisionResult mProvisionResult;
    private ProvisionManager.ProvisionOperationState mProvisionOperationState;

    public ProvisionMessageParceable(ProvisionManager.ProvisionOperationState provisionOperationState, ProvisionManager.ProvisionResult provisionResult)
    {
        this.mProvisionOperationState = provisionOperationState;
        this.mProvisionResult = provisionResult;
    }

    public ProvisionMessageParceable(Parcel in)
    {
        // Fields are read in the same order writeToParcel writes them: operation state first, then
        // result. Each int is an ordinal that indexes values(), so enum constant order must match
        // on both sides; -1 stands for null.
        int state = in.readInt();
        mProvisionOperationState = state < 0 ? null : ProvisionManager.ProvisionOperationState.values()[state];
        int result = in.readInt();
        mProvisionResult = result < 0 ? null : ProvisionManager.ProvisionResult.values()[result];
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        if (mProvisionOperationState != null)
        {
            // Stored as an ordinal, so the enum constant order defines the meaning of the written
            // value.
            dest.writeInt(mProvisionOperationState.ordinal());
        }
        else
        {
            dest.writeInt(-1);
        }

        if (mProvisionResult != null)
        {
            dest.writeInt(mProvisionResult.ordinal());
        }
        else
        {
            dest.writeInt(-1);
        }
    }

    public ProvisionManager.ProvisionResult getResult()
    {
        return mProvisionResult;
    }
    
    public ProvisionManager.ProvisionOperationState getOperationState()
    {
    	return mProvisionOperationState;
    }

    /**
     * Required by Parcelable so the system can rebuild this message from a parcel.
     */
    public static final Parcelable.Creator<ProvisionMessageParceable> CREATOR = new Parcelable.Creator<ProvisionMessageParceable>() 
    {
        @Override
        public ProvisionMessageParceable createFromParcel(Parcel in)
        {
            return new ProvisionMessageParceable(in);
        }

		@Override
		public ProvisionMessageParceable[] newArray(int size) {
			return new ProvisionMessageParceable[size];
		}
    };
}
