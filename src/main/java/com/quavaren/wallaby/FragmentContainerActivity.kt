package com.quavaren.wallaby

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** Shows one fragment, named by class with its arguments, full screen. */
class FragmentContainerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val fragment = supportFragmentManager.fragmentFactory.instantiate(classLoader, intent.getStringExtra(EXTRA_CLASS)!!)
            fragment.arguments = intent.getBundleExtra(EXTRA_ARGUMENTS)
            supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit()
        }
    }

    companion object {
        private const val EXTRA_CLASS = "com.quavaren.wallaby.FRAGMENT_CLASS"
        private const val EXTRA_ARGUMENTS = "com.quavaren.wallaby.FRAGMENT_ARGUMENTS"

        @JvmStatic
        fun createIntent(context: Context, fragmentClassName: String, arguments: Bundle?): Intent =
            Intent(context, FragmentContainerActivity::class.java)
                .putExtra(EXTRA_CLASS, fragmentClassName)
                .putExtra(EXTRA_ARGUMENTS, arguments)
    }
}
