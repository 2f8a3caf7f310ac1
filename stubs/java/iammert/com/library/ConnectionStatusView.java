// Stand-in for StatusView's ConnectionStatusView (com.github.iammert:StatusView, not served): a bar that
// says "Connecting..." while its status is LOADING and is hidden when IDLE.
package iammert.com.library;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class ConnectionStatusView extends TextView {

    public ConnectionStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Connecting...");
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.DKGRAY);
        setTextColor(Color.WHITE);
        setVisibility(View.GONE);
    }

    public void setStatus(Status status) {
        setVisibility(status == Status.LOADING ? View.VISIBLE : View.GONE);
    }
}
