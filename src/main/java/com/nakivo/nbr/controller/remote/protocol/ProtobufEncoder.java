package com.nakivo.nbr.controller.remote.protocol;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.MessageLite;

import java.io.IOException;

import org.apache.mina.core.buffer.IoBuffer;

public final class ProtobufEncoder {
    private ProtobufEncoder() {
    }

    // One frame: the body's length as a varint32, then the body. The buffer wraps an array of
    // exactly the frame's size.
    public static IoBuffer encode(MessageLite messageLite) throws IOException {
        int size = messageLite.getSerializedSize();
        byte[] frame = new byte[CodedOutputStream.computeUInt32SizeNoTag(size) + size];
        CodedOutputStream output = CodedOutputStream.newInstance(frame);
        output.writeUInt32NoTag(size);
        messageLite.writeTo(output);
        output.checkNoSpaceLeft();
        return IoBuffer.wrap(frame);
    }
}
