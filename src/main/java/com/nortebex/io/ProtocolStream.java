package com.nortebex.io;

import com.nortebex.core.VDriver;
import com.nortebex.localization.VMessageKey;
import com.nortebex.support.IWarningListener;
import com.nortebex.support.exceptions.DiagState;
import com.nortebex.support.exceptions.ErrorException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;

/**
 * The message stream to and from the server over one socket. Messages sent are buffered until
 * the next read; notices the server sends go to the warning listener.
 */
public class ProtocolStream
{
    private final Socket m_socket;
    private final DataInputStream m_in;
    private final DataOutputStream m_out;
    private final IWarningListener m_warningListener;

    public ProtocolStream(Socket socket, IWarningListener warningListener) throws IOException
    {
        m_socket = socket;
        m_in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        m_out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        m_warningListener = warningListener;
    }

    public void sendMessage(RequestMessage message) throws ErrorException
    {
        try
        {
            message.writeTo(m_out);
        }
        catch (IOException e)
        {
            throw communicationError(e);
        }
    }

    /**
     * Sends what is buffered, then reads the next message other than a notice.
     */
    public ResponseMessage readMessage() throws ErrorException
    {
        try
        {
            m_out.flush();
            while (true)
            {
                int code = m_in.readUnsignedByte();
                byte[] body = new byte[m_in.readInt() - 4];
                m_in.readFully(body);
                MessageType type = MessageType.fromCode(code);
                if (null == type)
                {
                    throw new ErrorException(DiagState.DIAG_COMM_LINK_FAILURE,
                        VDriver.V_COMPONENT_ID, VMessageKey.ERROR_PROTOCOL.toString(),
                        new String[] { String.valueOf((char) code) });
                }
                switch (type)
                {
                case Notice:
                    m_warningListener.postWarning(
                        new ErrorResponseMessage(type, body).getErrorData().buildException().getMessage());
                    break;
                case Error:
                    return new ErrorResponseMessage(type, body);
                case CommandDescription:
                    return new CommandDescriptionResponseMessage(body);
                case ParameterDescription:
                    return new ParameterDescriptionResponseMessage(body);
                case RowDescription:
                    return new RowDescriptionResponseMessage(body);
                default:
                    return new ResponseMessage(type, body);
                }
            }
        }
        catch (IOException e)
        {
            throw communicationError(e);
        }
    }

    /**
     * Reads the next message, which must be of one of the given types.
     *
     * @throws ErrorException The server's error when it sent one, or a protocol error.
     */
    public ResponseMessage readExpectedMessage(MessageType... types) throws ErrorException
    {
        ResponseMessage message = readMessage();
        if (MessageType.Error == message.getType())
        {
            throw ((ErrorResponseMessage) message).getErrorData().buildException();
        }
        if (!Arrays.asList(types).contains(message.getType()))
        {
            throw new ErrorException(DiagState.DIAG_COMM_LINK_FAILURE, VDriver.V_COMPONENT_ID,
                VMessageKey.ERROR_PROTOCOL.toString(), new String[] { message.getType().name() });
        }
        return message;
    }

    /**
     * Sends what is buffered and closes the socket.
     */
    public void close()
    {
        try (Socket socket = m_socket)
        {
            m_out.flush();
        }
        catch (IOException e)
        {
            // A broken socket is closed all the same.
        }
    }

    private static ErrorException communicationError(IOException e)
    {
        return new ErrorException(DiagState.DIAG_COMM_LINK_FAILURE, VDriver.V_COMPONENT_ID,
            VMessageKey.ERROR_COMMUNICATION.toString(), new String[] { String.valueOf(e) });
    }
}
