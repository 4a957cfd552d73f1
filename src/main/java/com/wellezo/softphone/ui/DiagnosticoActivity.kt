/*
 * Screen listing the issues ErrorCenter has stored. refresh rebuilds one TextView per issue, and
 * the copy and share buttons send the same entries as plain text built by report. Both paths read
 * ErrorCenter afresh on each use, so they reflect its latest state.
 */
package com.wellezo.softphone.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.wellezo.softphone.ErrorCenter
import com.wellezo.softphone.R
import com.wellezo.softphone.databinding.ActivityDiagnosticoBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Diagnóstico: los avisos que guardó ErrorCenter, del más nuevo al más viejo, con borrar,
 * copiar y compartir el reporte en texto plano.
 */
class DiagnosticoActivity : AppCompatActivity() {

    private lateinit var binding: ActivityDiagnosticoBinding
    /**
     * Turns each issue's millisecond timestamp into day/month/year and 24-hour time with seconds.
     */
    private val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale("es"))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDiagnosticoBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // refresh follows clear so the emptied list shows at once.
        binding.btnClear.setOnClickListener { ErrorCenter.clear(this); refresh() }
        binding.btnCopy.setOnClickListener {
            getSystemService(ClipboardManager::class.java)
                .setPrimaryClip(ClipData.newPlainText(getString(R.string.diag_title), report()))
            Toast.makeText(this, R.string.diag_copied, Toast.LENGTH_SHORT).show()
        }
        binding.btnShare.setOnClickListener {
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, report())
            startActivity(Intent.createChooser(send, getString(R.string.diag_share)))
        }
        refresh()
    }

    private fun refresh() {
        // recent() keeps the newest issue first.
        val issues = ErrorCenter.recent(this)
        binding.txtDiagHeader.text = getString(R.string.diag_header, issues.size)
        // Old rows are removed first; otherwise each refresh would append duplicates.
        binding.containerIssues.removeAllViews()
        // With no issues, a single diag_empty line is shown in place of the blocks.
        val blocks = issues.map { describe(it) }.ifEmpty { listOf(getString(R.string.diag_empty)) }
        blocks.forEach { text ->
            binding.containerIssues.addView(TextView(this).apply {
                this.text = text
                setTextColor(getColor(R.color.text_primary))
                // Padding is in raw pixels, not dp.
                setPadding(0, 16, 0, 16)
            })
        }
    }

    /**
     * One block per issue: time and scope, then the title, then cause, action and technical
     * detail, each on its own line.
     */
    private fun describe(i: ErrorCenter.AppIssue): String =
        "${dateFormat.format(Date(i.ts))} · ${i.scope}\n${i.title}\nCausa: ${i.cause}\n" +
            "Qué hacer: ${i.action}\nDetalle: ${i.technical}"

    private fun report(): String {
        val issues = ErrorCenter.recent(this)
        // Blocks are separated by a blank line. With no issues the report holds only the header,
        // unlike the screen, which shows diag_empty.
        return (listOf(getString(R.string.diag_header, issues.size)) + issues.map { describe(it) })
            .joinToString("\n\n")
    }
}
