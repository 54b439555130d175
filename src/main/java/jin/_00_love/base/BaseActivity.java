package jin._00_love.base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common base of every screen.
 */
public class BaseActivity extends AppCompatActivity {
}
