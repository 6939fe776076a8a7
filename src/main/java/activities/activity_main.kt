/*
 * Puts the home timeline fragment and the projects fragment into their two containers and starts
 * MyService when SingletonServiceManager reports that it is not running. The service flag is
 * checked on every onCreate, but the fragments are added only on a fresh start.
 */
package activities

import agency.redefine.mtracker.R

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import helpers.SingletonServiceManager

import services.MyService

/**
 * Main screen: the timeline above the projects list; starts the background service when it is not running.
 */
class activity_main : AppCompatActivity(), fragment_home.OnFragmentInteractionListener, fragment_Projects.OnFragmentInteractionListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Fragments are added only when there is no saved state, because the fragment manager
        // restores them itself after recreation; adding them again would stack a second fragment
        // in each container.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.container_Home, fragment_home.newInstance("", ""))
                    .add(R.id.container_Projects, fragment_Projects.newInstance("", ""))
                    .commit()
        }

        if (!SingletonServiceManager.isMyServiceRunning) {
            startService(Intent(this, MyService::class.java))
        }
    }

    override fun onFragmentInteraction(uri: Uri) {
    }
}
