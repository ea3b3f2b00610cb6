/**
 * Holds the question being shown: its text, eight option slots, per-option flags and the answer.
 * The text setter copies four answers and, when the canvas hint flag is set, adds a hint line
 * after a '|' break. The true/false setter uses two table strings and activates only the first two
 * options; 1 maps to correct option 1 and any other value maps to 2. The picture setter stores an
 * integer with each answer and activates all four, and it is the only place that allocates
 * optionValues.
 */
class QuestionState
{
    String title;
    String text;
    String[] options;
    boolean[] optionRevealed;
    int[] optionActive;
    int[] optionValues;
    int mode;
    int correctOption;

    QuestionState()
    {
        options = new String[8];
        optionRevealed = new boolean[4];
        optionActive = new int[4];
    }

    void setTextQuestion(String questionText, String answer1, String answer2, String answer3, String answer4, int correctAnswer, MainCanvas canvas, StringTable strings)
    {
        text = questionText;
        if (canvas.showHint)
            text = text + "|" + strings.strings[96] + ": " + canvas.hintValue;
        options[0] = answer1;
        options[1] = answer2;
        options[2] = answer3;
        options[3] = answer4;
        correctOption = correctAnswer;
    }

    void setTrueFalseQuestion(String questionText, int isTrue, StringTable strings)
    {
        text = questionText;
        options[0] = strings.strings[74];
        options[1] = strings.strings[75];
        optionActive[0] = 1;
        optionActive[1] = 1;
        optionActive[2] = 0;
        optionActive[3] = 0;
        if (isTrue == 1)
            correctOption = 1;
        else
            correctOption = 2;
    }

    void setPictureQuestion(String questionText, String answer1, int value1, String answer2, int value2, String answer3, int value3, String answer4, int value4)
    {
        text = questionText;
        options[0] = answer1;
        options[1] = answer2;
        options[2] = answer3;
        options[3] = answer4;
        optionValues = new int[4];
        optionValues[0] = value1;
        optionValues[1] = value2;
        optionValues[2] = value3;
        optionValues[3] = value4;
        optionActive[0] = 1;
        optionActive[1] = 1;
        optionActive[2] = 1;
        optionActive[3] = 1;
    }
}
