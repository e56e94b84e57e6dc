/*
 * Shows either a prompt or a row of send, reply, retake and export controls for a recorded
 * message, depending on whether a message is set. onCreateView picks a layout by app flow, binds
 * the views, wires each click to the listener and then calls updateLayout. setMessage, reset and
 * onShown all go through updateLayout, which toggles prompt versus controls and then shows exactly
 * one of the three send buttons. The export flag is kept here: callers set it, and only reset
 * clears it.
 */
package co.prisator.marcopolo.frontend.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.prisator.common.R;
import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.backend.models.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordAndSendControlsFragment
  extends BaseFragmentWithListener<RecordAndSendControlsFragment.OnRecordAndSendControlsListener>
{
  private static final Logger Log = LoggerFactory.getLogger(RecordAndSendControlsFragment.class);
  private View _controls;
  /**
   * Set only through setExported; an export click does not set it.
   */
  private boolean _exported;
  private View _genericSend;
  Message _message;
  private TextView _prompt;
  private View _reply;
  /**
   * Stored and exposed through isResend, but it plays no part in the layout.
   */
  private boolean _resend;
  private View _send;
  
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
  }
  
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view;
    // The flow checks run in order and the first match wins; any other flow falls back to the fbm
    // layout.
    if (MainApplication.getInstance().getFlow().isVideoKik()) {
      view = inflater.inflate(R.layout.fragment_record_and_send_controls, container, false);
    } else if (MainApplication.getInstance().getFlow().isCleo()) {
      view = inflater.inflate(R.layout.cl_fragment_fbm_record_and_send_controls, container, false);
    } else {
      view = inflater.inflate(R.layout.fragment_fbm_record_and_send_controls, container, false);
    }
    _prompt = ((TextView)view.findViewById(R.id.fragment_record_and_send_prompt));
    _controls = view.findViewById(R.id.fragment_record_and_send_controls);
    _send = view.findViewById(R.id.fragment_record_and_send_send);
    // Each click handler reads _message when clicked, not when bound, so later setMessage calls
    // take effect without rebinding.
    _send.findViewById(R.id.messenger_send_button).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        _listener.onSend(_message);
      }
    });
    _reply = view.findViewById(R.id.fragment_record_and_send_reply);
    _reply.findViewById(R.id.messenger_reply_button).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        _listener.onSend(_message);
      }
    });
    _genericSend = view.findViewById(R.id.fragment_record_and_send_generic);
    _genericSend.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        _listener.onSend(_message);
      }
    });
    view.findViewById(R.id.fragment_record_and_send_retake).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        _listener.onRetakeVideo();
      }
    });
    // Not every layout has an export button
    View exportButton = view.findViewById(R.id.fragment_record_and_send_export);
    if (exportButton != null) {
      exportButton.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          _listener.onExport(_message);
        }
      });
    }
    // setMessage may have run before the view existed, when updateLayout skipped its null views,
    // so the state is applied here.
    updateLayout();
    return view;
  }
  
  public boolean hasExported()
  {
    return _exported;
  }
  
  public void setExported()
  {
    _exported = true;
  }
  
  public void reset()
  {
    // There is no view before onCreateView, so only the message and flag are reset then.
    if (getView() != null)
    {
      View exportButton = getView().findViewById(R.id.fragment_record_and_send_export);
      if (exportButton != null) {
        exportButton.setSelected(false);
      }
    }
    // A null message hides the controls and shows a blank prompt.
    setMessage(null, false);
    _exported = false;
  }
  
  private void updateSendReplyControls()
  {
    // These are null until onCreateView has run, so calls made earlier do nothing.
    if ((_genericSend == null) || (_send == null) || (_reply == null)) {
      return;
    }
    // Forced messenger sending takes priority over reply mode, which takes priority over the plain
    // send button.
    if (MainApplication.getInstance().getFlow().forceSendToMessenger())
    {
      _send.setVisibility(View.GONE);
      _reply.setVisibility(View.GONE);
      _genericSend.setVisibility(View.VISIBLE);
      return;
    }
    if (MainApplication.getInstance().isFbmReply())
    {
      _send.setVisibility(View.GONE);
      _reply.setVisibility(View.VISIBLE);
      _genericSend.setVisibility(View.GONE);
      return;
    }
    _send.setVisibility(View.VISIBLE);
    _reply.setVisibility(View.GONE);
    _genericSend.setVisibility(View.GONE);
  }
  
  public void setMessage(Message message, boolean resend)
  {
    _message = message;
    _resend = resend;
    updateLayout();
  }
  
  public boolean isResend()
  {
    return _resend;
  }
  
  public void onShown()
  {
    super.onShown();
    updateLayout();
  }
  
  public Message getMessage()
  {
    return _message;
  }
  
  public void updateLayout()
  {
    if ((_prompt != null) && (_controls != null))
    {
      if (_message == null)
      {
        _prompt.setVisibility(View.VISIBLE);
        _prompt.setText("");
        _controls.setVisibility(View.GONE);
      }
      else
      {
        _prompt.setVisibility(View.GONE);
        _controls.setVisibility(View.VISIBLE);
      }
    }
    // Runs even when the prompt views are missing, since it has its own null guard.
    updateSendReplyControls();
  }
  
  public void showRecordingPrompt()
  {
    // Changes only the text, not the visibility, so the prompt shows only if it was already
    // visible, for example while no message is set.
    if ((_prompt != null) && (_controls != null))
    {
      _prompt.setText(getString(R.string.fragment_onboarding_send_after_record_recording));
      _controls.setVisibility(View.GONE);
    }
  }
  
  public static abstract interface OnRecordAndSendControlsListener
  {
    public abstract void onExport(Message message);
    
    public abstract void onRetakeVideo();
    
    public abstract void onSend(Message message);
  }
}
