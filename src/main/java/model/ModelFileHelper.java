/*
 * Holds the ML Kit model directory names, each built from one shared format pattern, and keeps the
 * MlKitContext given to the constructor.
 */
package model;

import com.google.android.gms.common.internal.GmsLogger;

import com.google.mlkit.common.sdkinternal.MlKitContext;

public class ModelFileHelper {

    private static final GmsLogger logger = new GmsLogger("ModelFileHelper", "");

    /**
     * String.format puts the word in place of %s, which gives com.google.mlkit.translate.models
     * here; the next two fields follow the same pattern.
     */
    public static final String translateModelsDir =
            String.format("com.google.mlkit.%s.models", "translate");

    public static final String customModelsDir =
            String.format("com.google.mlkit.%s.models", "custom");

    static final String baseModelsDir = String.format("com.google.mlkit.%s.models", "base");
    private final MlKitContext mlKitContext;

    /**
     * Constructor that creates a {@link ModelFileHelper} instance.
     */
    public ModelFileHelper(MlKitContext mlKitContext) {
        this.mlKitContext = mlKitContext;
    }

}
