package prilevio.recorder;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the help screen from the ayuda layout and keeps no state.
 */
public class Ayuda extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ayuda);		
	}

}
