package model;

import com.google.android.gms.common.internal.j_2;

import l2.h_2;

public class ModelFileHelper {

    private static final j_2 logger = new j_2("ModelFileHelper", "");

    /**
     * Each directory name follows one pattern; this one yields
     * "com.google.mlkit.translate.models".
     */
    public static final String translateModelsDir =
            String.format("com.google.mlkit.%s.models", "translate");

    public static final String customModelsDir =
            String.format("com.google.mlkit.%s.models", "custom");

    static final String baseModelsDir = String.format("com.google.mlkit.%s.models", "base");
    private final h_2 modelStore;

    /**
     * Constructor that creates a {@link ModelFileHelper} instance.
     */
    public ModelFileHelper(h_2 modelStore) {
        this.modelStore = modelStore;
    }

}
