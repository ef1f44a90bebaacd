/*
 * Gson-mapped FAQ reply that holds question and answer entries; toString serialises it back to
 * JSON.
 */
package software.renrafen.proxyrack.model;

import com.google.gson.Gson;

import java.util.ArrayList;

public class FaqResponse {
    public ArrayList<QuestionsAnswers> faq;

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
