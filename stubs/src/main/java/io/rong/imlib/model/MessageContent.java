// Stand-in for the IM library's message body base class (io.rong.imlib.model.MessageContent).
// A subclass carries @MessageTag, encodes itself with encode() and decodes with a (byte[])
// constructor; it is also Parcelable.
package io.rong.imlib.model;

import android.os.Parcelable;

public abstract class MessageContent implements Parcelable {

    protected MessageContent() {
    }

    protected MessageContent(byte[] data) {
    }

    public abstract byte[] encode();
}
