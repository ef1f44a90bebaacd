/*
 * One FAQ entry with a title and its content, mapped from JSON.
 */
package software.renrafen.proxyrack.model;

public class QuestionsAnswers {
    public String content;
    public String title;
}
