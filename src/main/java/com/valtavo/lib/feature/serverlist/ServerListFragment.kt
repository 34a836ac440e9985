package com.valtavo.lib.feature.serverlist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.valtavo.lib.R
import com.valtavo.lib.SettingPreferences
import com.valtavo.lib.data.pojo.Server
import com.valtavo.lib.data.pojo.Status
import com.valtavo.lib.data.repo.Repository
import com.valtavo.lib.feature.base.BaseFragment
import com.valtavo.lib.feature.naviagation.NavigationActivity
import com.valtavo.lib.feature.naviagation.ServerListFunction
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

/**
 * Servers of the selected protocol (Repository.loadServers: cached list, or fetched again when
 * RefreshCheck says so) with flag, name, ping and FREE / PRO mark, ordered as the settings ask
 * (sort by ping or group by country). A tap hands the server to NavigationActivity.selectServer.
 */
class ServerListFragment : BaseFragment() {

    /** Opened from the settings screen rather than from the drawer or the dashboard. */
    @JvmField var fromSettings = false

    @Inject
    lateinit var repository: Repository

    @Inject
    lateinit var settings: SettingPreferences

    val disposables = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_server_list, container, false)
        val list = view.findViewById<RecyclerView>(R.id.server_list)
        list.layoutManager = LinearLayoutManager(inflater.context)
        disposables.add(
            repository.loadServers(false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ servers -> list.adapter = ServerAdapter(ordered(servers)) }, ServerListFunction(1))
        )
        return view
    }

    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }

    fun ordered(servers: List<Server>): List<Server> = when {
        settings.prefs.getBoolean("key_sort_by_ping", true) -> servers.sortedBy { it.ping }
        settings.prefs.getBoolean("key_group_by_coutry", false) -> servers.sortedBy { it.country ?: "" }
        else -> servers
    }

    inner class ServerAdapter(val servers: List<Server>) : RecyclerView.Adapter<ServerHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ServerHolder =
            ServerHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_server, parent, false))

        override fun getItemCount(): Int = servers.size

        override fun onBindViewHolder(holder: ServerHolder, position: Int) {
            val server = servers[position]
            holder.name.text = server.name
            holder.ping.text = getString(R.string.server_ping, server.ping.toInt())
            holder.mark.setText(if (server.status == Status.FREE) R.string.server_free else R.string.server_pro)
            Glide.with(holder.itemView.context).load(server.flagUrl).into(holder.flag)
            holder.itemView.setOnClickListener { (activity as? NavigationActivity)?.selectServer(server) }
        }
    }

    class ServerHolder(view: View) : RecyclerView.ViewHolder(view) {
        val flag: ImageView = view.findViewById(R.id.server_flag)
        val name: TextView = view.findViewById(R.id.server_name)
        val ping: TextView = view.findViewById(R.id.server_ping)
        val mark: TextView = view.findViewById(R.id.server_mark)
    }
}
