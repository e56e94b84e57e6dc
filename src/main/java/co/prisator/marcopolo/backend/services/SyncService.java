package co.prisator.marcopolo.backend.services;

import android.app.IntentService;
import android.content.Intent;

import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.backend.models.Conversation;
import co.prisator.marcopolo.backend.models.Request;
import co.prisator.marcopolo.backend.models.Video;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncService extends IntentService {
    private static final Logger Log = LoggerFactory.getLogger(SyncService.class);

    public SyncService() {
        super(SyncService.class.getCanonicalName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        MainApplication.getInstance().initialize();

        // When the SYNC param is not specified we default to true.
        // If the param is specified and false, we skip syncing new conversations.
        if (intent != null && intent.getBooleanExtra("SYNC_CONVERSATION", true))
            Conversation.syncAll();
        Request.queueTasks();
        Conversation.queueTasks();
        Video.queueTasks();
    }
}
