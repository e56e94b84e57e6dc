/*
 * Replays a stored Request as a signed REST call and, when the call returns a response, passes its
 * CODE and MESSAGE to a callback method on a model entity that the request names. The task is
 * queued on TaskManager's single-thread request executor, so queued requests run one at a time.
 * runTask copies the request's URL, type, headers and params into the call and runs it
 * synchronously. It then finds the callback target through reflection and the DAO manager. Every
 * exit reports its result to the request through taskFinished before returning the same ErrorCode.
 */
package co.prisator.marcopolo.backend.tasks;

import android.os.Bundle;

import co.prisator.marcopolo.backend.ErrorCode;
import co.prisator.marcopolo.backend.models.Request;
import co.prisator.marcopolo.backend.net.SignedRESTRequest;
import co.prisator.marcopolo.backend.ormlite.CommonDaoManager;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestTask extends QueueableBaseTask {

    private static final Logger Log = LoggerFactory.getLogger(RequestTask.class);

    private Request _request;

    public RequestTask(Request request) {
        super("Request Task");
        _request = request;
    }

    @Override
    public ScheduledFuture<?> queue(long delayMillis) {
        return TaskManager.getInstance().queue(this, delayMillis);
    }

    @Override
    public ErrorCode runTask() {
        // Only READY requests are sent; a request in any other state goes straight to being marked
        // COMPLETE with SUCCESS.
        if (_request.getState() == Request.State.READY) {
            SignedRESTRequest signedRequest = new SignedRESTRequest(_request.getURL(), _request.getType());
            Iterator<Entry<String, String>> headers = _request.getHeaders().entrySet().iterator();
            while (headers.hasNext()) {
                Entry<String,String> header = headers.next();
                signedRequest.addHeader(header.getKey(), header.getValue());
            }
            Iterator<Entry<String, Object>> params = _request.getParams().entrySet().iterator();
            while (params.hasNext()) {
                Entry<String,Object> param = params.next();
                signedRequest.addParam(param.getKey(), param.getValue());
            }
            // we run the request synchronously so we can mark it completed at the end
            Bundle response = signedRequest.executeSynchronous();
            // A null response counts as a client-side failure, and the request's state is not
            // changed here, so it stays READY.
            if (response == null) {
                Log.debug("request for " + _request.getURL() + " failed");
                _request.taskFinished(ErrorCode.CLIENT_ERROR);
                return ErrorCode.CLIENT_ERROR;
            }

            // now run the response callback directly
            Serializable cbID = _request.getCallbackID();
            String cbModel = _request.getCallbackModel();
            String cbMethod = _request.getCallbackMethod();

            // The callback is optional: if any of the three fields is null, the response is
            // dropped and the request still completes successfully.
            if(cbID != null && cbModel != null && cbMethod != null) {
                try {
                    Log.trace("Calling: " +  cbMethod + " on: " + cbModel + " " + cbID);
                    // cbModel must be a simple class name in the models package, and the DAO is
                    // looked up by that same simple name.
                    Class clazz = Class.forName("co.prisator.marcopolo.backend.models." + cbModel);
                    Object obj = CommonDaoManager.getInstance().getDaoByName(clazz.getSimpleName()).queryForId(cbID);
                    // If no entity has cbID, the callback is skipped and the request still
                    // completes with SUCCESS.
                    if (obj != null){
                        // getMethod finds only a public method whose parameters are exactly
                        // (Integer, String); the int from the response bundle is autoboxed to
                        // Integer for invoke.
                        Method callback = clazz.getMethod(cbMethod,Integer.class,String.class);
                        callback.invoke(obj,response.getInt("CODE"),response.getString("MESSAGE"));
                    }
                } catch (SQLException e){
                    Log.error("Failed to run request task", e);
                    _request.taskFinished(ErrorCode.CLIENT_ERROR);
                    return ErrorCode.CLIENT_ERROR;
                } catch (ClassNotFoundException e){
                    Log.error("Failed to run request task", e);
                    _request.taskFinished(ErrorCode.CLIENT_ERROR);
                    return ErrorCode.CLIENT_ERROR;
                } catch (IllegalAccessException e){
                    Log.error("Failed to run request task", e);
                    _request.taskFinished(ErrorCode.CLIENT_ERROR);
                    return ErrorCode.CLIENT_ERROR;
                } catch (InvocationTargetException e){
                    Log.error("Failed to run request task", e);
                    _request.taskFinished(ErrorCode.CLIENT_ERROR);
                    return ErrorCode.CLIENT_ERROR;
                } catch (NoSuchMethodException e){
                    Log.error("Failed to run request task", e);
                    _request.taskFinished(ErrorCode.CLIENT_ERROR);
                    return ErrorCode.CLIENT_ERROR;
                }
                catch (RuntimeException e){
                    Log.error("Failed to run request task", e);
                    _request.taskFinished(ErrorCode.CLIENT_ERROR);
                    return ErrorCode.CLIENT_ERROR;
                }
            }
        }

        _request.setState(Request.State.COMPLETE);
        _request.taskFinished(ErrorCode.SUCCESS);
        return ErrorCode.SUCCESS;
    }
}
