package base;

import com.raldanor.api.ScriptContext;
import com.raldanor.core.GameState;

/**
 * Base of the game APIs: each reads the state that RaldaNorApi holds and acts through the context.
 */
public abstract class ScriptComponent {
    protected final ScriptContext context;

    protected ScriptComponent(ScriptContext context) {
        this.context = context;
    }

    protected GameState state() {
        return context.api().state();
    }
}
