package com.dallezo.loadsheddingnotifier.model;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Holds ArrayList<StatusChange> as a Gson type token, since the generic element type is erased at
 * runtime.
 */
class StatusChange$1 extends TypeToken<ArrayList<StatusChange>> {
}
