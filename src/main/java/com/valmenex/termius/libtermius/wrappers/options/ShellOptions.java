package com.valmenex.termius.libtermius.wrappers.options;

import app.logging.AppLogger;
import com.valmenex.terminal.transport.ssh.data.ClientDataListener;
import com.valmenex.termius.libtermius.PtyOptions;
import com.valmenex.termius.libtermius.RemoteTerminal;
import com.valmenex.termius.libtermius.SshClient;
import com.valmenex.termius.libtermius.wrappers.ShellSessionTransport;

import java.io.UnsupportedEncodingException;

public class ShellOptions implements SshClient.IShellOptions {
    private RemoteTerminal mRemoteTerminal;
    private SshClient.IAgentOptions mAgentOptions;
    private PtyOptions mPtyOptions;
    private ShellSessionTransport.IOnShellConnected mOnShellConnectedListener;
    private ClientDataListener mOnClientDataChanged;


    public ShellOptions(PtyOptions ptyOptions, SshClient.IAgentOptions agentOptions, ShellSessionTransport.IOnShellConnected onShellConnectedListener) {
        mPtyOptions = ptyOptions;
        mAgentOptions = agentOptions;
        mOnShellConnectedListener = onShellConnectedListener;
    }

    @Override
    public SshClient.IAgentOptions getAgentOptions() {
        return mAgentOptions;
    }

    @Override
    public PtyOptions getPtyOptions() {
        return mPtyOptions;
    }

    @Override
    public void onData(byte[] data) {
        String str = "";
        try {
            str = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        mOnClientDataChanged.onDataRead(str.toCharArray(), str.length());
    }

    @Override
    public void onDisconnect() {
        AppLogger.log("--- shell disconnect");
    }

    @Override
    public void onReady(RemoteTerminal terminal) {
        mRemoteTerminal = terminal;
        if (mOnShellConnectedListener != null) {
            mOnShellConnectedListener.onShellConnected();
        }
    }

    public void setOnClientDataChanged(ClientDataListener onDataListener) {
        mOnClientDataChanged = onDataListener;
    }

    public RemoteTerminal getRemoteTerminal() {
        return mRemoteTerminal;
    }

    public void write(byte[] data) {
        if (mRemoteTerminal != null)
            mRemoteTerminal.sendData(data);
    }

    public void resizeTerminal(int columns, int rows) {
        if (mRemoteTerminal != null)
            mRemoteTerminal.sendSize(columns, rows);
    }
}
