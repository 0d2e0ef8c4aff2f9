// Stand-in for tool.BaseToolService of the MiClaw agent SDK (the vendor's AI assistant, not served
// anywhere): the Service an app extends to offer tools the assistant calls. Here the assistant's
// side is played by the caller (a test or the start command), which makes the service and calls
// its tool method directly; nothing binds to it.
package tool;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class BaseToolService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
