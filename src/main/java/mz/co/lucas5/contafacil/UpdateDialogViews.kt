package mz.co.lucas5.contafacil

import android.app.AlertDialog
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

/** The update dialog and the views that showUpdateDialog changes as the download goes on. */
class UpdateDialogViews(
    val dialog: AlertDialog,
    val titulo: TextView,
    val mensagem: TextView,
    val barra: ProgressBar,
    val status: TextView,
    val botao: Button,
)
