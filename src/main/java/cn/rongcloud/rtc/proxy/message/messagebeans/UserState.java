/*
 * Pairs a user id with a membership State (none, joined, left, offline) and passes the pair across
 * processes as a Parcelable, writing the id as a string and the state as its int code.
 */
package cn.rongcloud.rtc.proxy.message.messagebeans;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.common.ParcelUtils;

public class UserState implements Parcelable {
    public static enum State {
        NONE(-1),JOIN(0), LEFT(1), OFFLINE(2);
        int value;

        /**
         * Linear search over the constants; a code matching none of them, e.g. 5, maps to NONE
         * instead of throwing.
         */
        public static State valueOf(int code) {
            for (State e : State.values()) {
                if (code == e.getValue()) {
                    return e;
                }
            }
            return NONE;
        }

        State(int value) {
            this.value = value;
        }

        public final int getValue() {
            return value;
        }
    }

    public UserState() {
    }

    public UserState(String userId, State state) {
        this.userId = userId;
        this.state = state;
    }

    private String userId;
    private State state;

    /**
     * Must read the id and then the state code, the same order writeToParcel writes them.
     */
    public UserState(Parcel in) {
        this.setUserId(ParcelUtils.readFromParcel(in));
        this.setState(State.valueOf(ParcelUtils.readIntFromParcel(in).intValue()));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * state must be non-null here, so an instance from the no-argument constructor needs setState
     * before it is parcelled.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.userId);
        dest.writeInt(state.getValue());
    }

    public static final Creator<UserState> CREATOR = new Creator<UserState>() {
        @Override
        public UserState createFromParcel(Parcel in) {
            return new UserState(in);
        }

        @Override
        public UserState[] newArray(int size) {
            return new UserState[size];
        }
    };


    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }
}
