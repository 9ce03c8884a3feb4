package th.go.obvivex.app.library.helper

/**
 * Makes a chat message from the server fit for Html.fromHtml: the tags it carries (the bold
 * suggestion label) render, and its line breaks, which HTML would fold into spaces, stay as <br>.
 */
class ReplaceHtmlString {

    fun replaceDefault(text: String?): String {
        return (text ?: "").replace("\r\n", "\n").replace("\n", "<br>")
    }
}
